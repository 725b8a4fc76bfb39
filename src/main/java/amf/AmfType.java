/*
 * Lists the AMF0 type markers, each with the byte value used on the wire.
 */
package amf;

public enum AmfType {
    NUMBER(0), BOOLEAN(1), STRING(2), OBJECT(3), NULL(5), UNDEFINED(6), ECMA_ARRAY(8), OBJECT_END(9),
    STRICT_ARRAY(10), DATE(11), LONG_STRING(12);

    public final int code;

    AmfType(int code) {
        this.code = code;
    }
}
