package resultfailure

/** An activity could not be launched for a result; [cause] tells why. */
class ActivityResultException(cause: Throwable) : Exception(cause)
