/*
 * Declares MutexLock as a class without fields or methods.
 */
package locks

class MutexLock
