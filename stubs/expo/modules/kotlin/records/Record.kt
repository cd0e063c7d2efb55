// Stand-in for the Expo modules core host (not served by any reachable registry): the record marker
// types for JS objects, written from this project's callers.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class Field
