package expo.modules.kotlin.exception

/** Stand-in for Expo's CodedException. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause) {
    /**
     * In this stub the message-only constructor always sets the code to ERR_UNEXPECTED, whereas
     * Expo infers the code from the exception's class name.
     */
    constructor(message: String?) : this("ERR_UNEXPECTED", message, null)
}
