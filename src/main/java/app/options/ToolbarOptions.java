/*
 * Holds no fields or methods, so its instances carry no state.
 */
package app.options;

public class ToolbarOptions {
}
