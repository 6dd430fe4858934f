/*
 * Gives InstanceProvider a second name, ValueSource, with the same contract.
 */
package suppliers

typealias ValueSource = provision.InstanceProvider
