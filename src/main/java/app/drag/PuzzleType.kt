package app.drag

enum class PuzzleType {
    JIGSAW,
    SLIDE
}
