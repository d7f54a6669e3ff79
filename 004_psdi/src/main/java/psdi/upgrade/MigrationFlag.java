package psdi.upgrade;

/**
 * How RichTextMigration converts a text value to rich text.
 */
public enum MigrationFlag
{
    //	Encode the text as HTML
    ENCODE_HTML,
    //	Turn each "&amp;" back into "&"
    DECODE_AMPERSANDS,
    //	Wrap the text in a font tag with the default font and size
    ADD_FONT_TAG
}
