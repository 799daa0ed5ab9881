/*
 * Builds one engine event: the constructor fixes the parameter count, setParameter fills slots by
 * index, and MTFPJNI.notifyEvent hands the whole object to native code. The parameter types are
 * inner, non-static classes, so each one must be created from an event instance, as in event.new
 * IntParameter(3).
 */
package com.galnetra.gb_jp;

/**
 * An event for the native engine: a name and a fixed number of parameters. The engine reads
 * name, parameters and each parameter's value field through JNI.
 */
public class MTFPEvent {
    final String name;
    final Parameter[] parameters;

    public MTFPEvent(String name, int parameterNum) {
        this.name = name;
        // Slots start as null, and any index left unset reaches the engine as null.
        this.parameters = new Parameter[parameterNum];
    }

    public void setParameter(int index, Parameter parameter) {
        // The index must be below parameterNum or ArrayIndexOutOfBoundsException is thrown;
        // setting an index a second time replaces the earlier parameter.
        parameters[index] = parameter;
    }

    /**
     * Empty marker type: the subclass and its value field carry the type the engine reads.
     */
    public abstract class Parameter {
    }

    public class IntParameter extends Parameter {
        final int value;

        public IntParameter(int value) {
            this.value = value;
        }
    }

    public class LongParameter extends Parameter {
        final long value;

        public LongParameter(long value) {
            this.value = value;
        }
    }

    public class FloatParameter extends Parameter {
        final float value;

        public FloatParameter(float value) {
            this.value = value;
        }
    }

    public class BooleanParameter extends Parameter {
        final boolean value;

        public BooleanParameter(boolean value) {
            this.value = value;
        }
    }

    public class StringParameter extends Parameter {
        final String value;

        public StringParameter(String value) {
            this.value = value;
        }
    }

    public class BytesParameter extends Parameter {
        final byte[] value;

        public BytesParameter(byte[] value) {
            this.value = value;
        }
    }
}
