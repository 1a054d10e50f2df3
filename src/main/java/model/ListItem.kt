package model

/**
 * One row of an item list (ItemAdapter): the number shown at its start and its text.
 */
open class ListItem(val number: String, val content: String) {
    override fun toString(): String = content
}
