package edu.nornedor.ornith.raven.product;

/**
 * The product the running program presents itself as.
 */
public class Product {

    public String getAppName() {
        return "Compass";
    }
}
