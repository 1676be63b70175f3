/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package cl.lordavia.inventario.demo;

public final class InventoryRules$$ExternalSyntheticBackportWithForwarding0 {}
