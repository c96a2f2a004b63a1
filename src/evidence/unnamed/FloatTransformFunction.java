/*
 * Declares one method that maps a float to another float.
 */
package unnamed;

public interface FloatTransformFunction {
    float transform(float value);
}
