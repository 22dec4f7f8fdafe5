// Stand-in for the Wear support library's ComplicationText (not served here): a plain text value.
package android.support.wearable.complications;

public class ComplicationText {
    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    @Override
    public String toString() {
        return String.valueOf(mText);
    }
}
