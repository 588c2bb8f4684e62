// Stand-in for ML Kit's Text: recognised text as blocks of lines.
package com.google.mlkit.vision.text

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)

    class Line(val text: String)
}
