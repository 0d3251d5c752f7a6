package si.selneren.popisapt.data

/**
 * The logged-in user: e-mail and the server's token, as stored in mabspa_user.token.
 */
data class UserData(val email: String, val token: String)
