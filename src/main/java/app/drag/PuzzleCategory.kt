package app.drag

/**
 * The puzzle categories, in the order of R.array.category_names. nameArray and imageArray name
 * the string-array resources that hold each puzzle's name and drawable name.
 */
enum class PuzzleCategory(val nameArray: String, val imageArray: String) {
    CATEGORY1("category1_names", "category1_images"),
    CATEGORY2("category2_names", "category2_images")
}
