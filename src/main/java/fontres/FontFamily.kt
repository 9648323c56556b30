package fontres

/** A font family resource, as createFromFontFamily takes it. */
class FontFamily
