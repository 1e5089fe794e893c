/*
 * One mutable ResultBox reference, null until assigned.
 */
package camera;

import results.ResultBox;

/** Holds the result whose value is handed on. */
public class ValueHolder {
    public ResultBox result;
}
