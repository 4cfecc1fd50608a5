package clo.brp.sox;

import com.google.inject.AbstractModule;

import edu.nornedor.ornith.raven.product.Application;

/**
 * Guice module of the Compass program: the application services are built with the injector.
 */
public class RavenCompassModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Application.class).asEagerSingleton();
    }
}
