/*
 * Declares Token as a class without fields or methods.
 */
package tokens

class Token
