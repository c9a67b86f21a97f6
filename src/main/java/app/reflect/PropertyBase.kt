package app.reflect

/**
 * The common base of properties; V is only produced.
 */
interface PropertyBase<out V>
