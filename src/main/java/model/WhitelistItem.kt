package model

/**
 * A whitelisted e-mail address from the contacts (WhitelistFragment2): its 1-based position in the
 * sorted list, the address, and details about it.
 */
class WhitelistItem(number: String, content: String, val details: String) : ListItem(number, content)
