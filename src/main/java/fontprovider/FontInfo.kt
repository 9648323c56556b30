package fontprovider

/** A font's weight (400 regular, 700 bold) and whether it is italic, as findBestInfo scores them. */
class FontInfo(val weight: Int, val italic: Boolean)
