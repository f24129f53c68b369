/*
 * Base for the positional value classes, giving each a ValueList view of whatever raw list
 * arrives.
 */
package com.syvonex.engage.model.v2

open class BaseValue {

    /**
     * Reuses an incoming ValueList as is, copies any other list into a new one, and turns null
     * into an empty ValueList, so subclasses never receive null.
     */
    protected fun getValueList(value: List<*>?): ValueList<Any> = when (value) {
        is ValueList -> value as ValueList<Any>
        else -> ValueList<Any>().apply {
            if (value != null) {
                addAll(value as Collection<Any>)
            }
        }
    }
}
