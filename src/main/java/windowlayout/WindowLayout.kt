/*
 * Adapts a typed LayoutConsumer to a listener API reached by reflection: a dynamic proxy backed by
 * ConsumerHandler is registered, and Subscription later calls the remove method with that same
 * proxy, because equality goes by identity.
 */
package windowlayout

import layoutinfo.LayoutConsumer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.reflect.KClass

/**
 * Backs a java.util.function.Consumer proxy: accept hands its value, cast to classRef, to the consumer.
 * equals and hashCode go by the proxy's identity, so a listener list finds the proxy again on removal.
 */
class ConsumerHandler(private val classRef: KClass<*>, private val consumer: LayoutConsumer) : InvocationHandler {
    /**
     * args is null for methods that take none, such as hashCode and toString; accept and equals
     * always get one. The cast throws ClassCastException when a value of another class arrives.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> consumer.accept(classRef.java.cast(args!![0]))
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer of ${classRef.java.name}"
        else -> throw UnsupportedOperationException(method.name)
    }
}

/** Removes a listener from the component with the very proxy that was added. */
class Subscription(private val remove: Method, private val component: Any, private val listener: Any?) {
    fun unsubscribe() {
        // Passing any other object would fail to match, since the proxy equals only itself.
        remove.invoke(component, listener)
    }
}
