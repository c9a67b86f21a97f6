/*
 * The outcome of one permission request: granted, or denied in one of two ways that decide whether
 * asking again can work.
 */
package permissions

sealed class GetPermissionResult {
    object Granted : GetPermissionResult()

    sealed class Denied : GetPermissionResult() {
        /** The system still shows the request dialog, after a rationale. */
        object CanAskAgain : Denied()

        /** Only the app's settings page can grant it now. */
        object NeverAskAgain : Denied()
    }
}
