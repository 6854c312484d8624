/*
 * Empty interface with no methods, so implementing it adds no behavior.
 */
package QuavoZa;

public interface Handler {
}
