/*
 * Converts between Kotlin KClass and Java Class objects. javaClass unwraps the Java class behind a
 * class-based KClass and swaps primitive classes for their wrapper classes. kotlinClass goes the
 * other way through Reflection.getOrCreateKotlinClass.
 */
package reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.javaClass(): Class<T> {
    // Any KClass that is not class-based makes this cast throw ClassCastException.
    val jClass =  (this as ClassBasedDeclarationContainer).jClass
    // For example, Int::class has the primitive int as its jClass, so it returns
    // java.lang.Integer, while String::class returns its jClass unchanged.
    return if (!jClass.isPrimitive) {
        jClass as Class<T>
    } else {
        // Primitive classes are mapped to their boxed wrapper classes
        @Suppress("UNCHECKED_CAST")
        (when(jClass.name) {
            "boolean" -> Boolean::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.java
            else -> jClass
        }) as Class<T>
    }
}

/**
 * This cast is safe in practice because the created KClass describes this same class, so T
 * matches.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.kotlinClass(): KClass<T> =
    Reflection.getOrCreateKotlinClass(this) as KClass<T>
