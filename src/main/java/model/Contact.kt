package model

import java.io.Serializable

/** A person the user can mail: the name shown and the address (recipient tokens, address suggestions). */
class Contact(val name: String, val email: String) : Serializable {
    override fun toString(): String = name
}
