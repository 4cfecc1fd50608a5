package edu.nornedor.raven.core.utils;

import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Input filters for text fields: an edit whose resulting text does not fit is refused, so the
 * field keeps its previous text.
 */
public class TextFieldFilterUtils {

    private TextFieldFilterUtils() {
    }

    /**
     * Accepts only whole numbers from 0 to upperLimit (and the empty text while typing).
     */
    public static void addNonNegativeIntegerFilterWithUpperLimit(TextField textField, int upperLimit) {
        textField.setTextFormatter(new TextFormatter<>(change -> {
            String text = change.getControlNewText();
            if (text.isEmpty()) {
                return change;
            }
            if (!text.matches("\\d{1,10}")) {
                return null;
            }
            return Long.parseLong(text) <= upperLimit ? change : null;
        }));
    }

    /**
     * Accepts only unsigned decimal numbers, written with the default locale's decimal separator
     * (the one the rate field is formatted and parsed with) or a dot.
     */
    public static void addPositiveDoubleFilter(TextField textField) {
        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        Pattern pattern = Pattern.compile("\\d*([." + Pattern.quote(String.valueOf(sep)) + "]\\d*)?");
        textField.setTextFormatter(new TextFormatter<>(change ->
                pattern.matcher(change.getControlNewText()).matches() ? change : null));
    }
}
