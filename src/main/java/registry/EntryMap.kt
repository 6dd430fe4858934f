/*
 * Declares EntryMap as a class without fields or methods.
 */
package registry

class EntryMap
