/*
 * Decodes and encodes, through kotlinx.serialization, a structure holding a list of nodes and a
 * list of supported devices, and both must be present. The serializer reads each element into a
 * local and sets one bit per element seen. It then hands those bits to the four-argument
 * constructor, which throws MissingFieldException naming the first absent key. Encoding goes
 * through writeSelf, which always writes both lists. toEnvInfo turns the decoded lists into an
 * EnvInfo, keeping only the devices that are complete.
 */
package com.dorsazo.data;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerialClassDescImpl;

import java.util.ArrayList;
import java.util.List;

public final class Environment {
    public static final EnvironmentCompanion Companion = new EnvironmentCompanion();
    private final List<OldEnv> nodes;
    private final List<SupportDevice> supportedDevices;

    public static final class EnvironmentSerializer implements GeneratedSerializer<Environment> {

        public static final EnvironmentSerializer INSTANCE = new EnvironmentSerializer();
        /**
         * Descriptor with two elements: nodes is index 0 and supported_devices is index 1. That
         * order must match childSerializers, deserialize and writeSelf.
         */
        private static final PluginGeneratedSerialDescriptor descriptor = new SerialClassDescImpl("com.dorsazo.data.Environment", INSTANCE, 2);

        static {
            // The false argument marks each element as required, which the seen-bits constructor
            // enforces.
            descriptor.addElement("nodes", false);
            descriptor.addElement("supported_devices", false);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            return new KSerializer[]{new ArrayListSerializer<>(OldEnv.Serializer.INSTANCE), new ArrayListSerializer<>(SupportDevice.Serializer.INSTANCE)};
        }

        @Override
        public Environment deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor desc = descriptor;
            CompositeDecoder c2 = decoder.beginStructure(desc);
            int flag = 0;
            List<? extends OldEnv> nodes = null;
            List<? extends SupportDevice> supportedDevices = null;
            // When the format promises every element in order, both lists are read directly and
            // flag becomes all ones, so the constructor's presence checks pass.
            if (c2.decodeSequentially()) {
                nodes = c2.decodeSerializableElement(desc, 0, new ArrayListSerializer<>(OldEnv.Serializer.INSTANCE));
                supportedDevices = c2.decodeSerializableElement(desc, 1, new ArrayListSerializer<>(SupportDevice.Serializer.INSTANCE));
                flag = Integer.MAX_VALUE;
            } else {
                while (true) {
                    // -1 means the structure has no more elements. Any index other than 0 or 1
                    // aborts with UnknownFieldException.
                    int i = c2.decodeElementIndex(desc);
                    if (i == -1) {
                        break;
                    } else if (i != 0) {
                        if (i != 1) {
                            throw new UnknownFieldException(i);
                        }
                        // If supported_devices appears a second time, updateSerializableElement
                        // merges the new value into the earlier one instead of decoding afresh.
                        // Bit 2 records that this element was seen.
                        supportedDevices = (flag & 2) != 0 ? c2.updateSerializableElement(desc, 1, new ArrayListSerializer<>(SupportDevice.Serializer.INSTANCE), supportedDevices) : c2.decodeSerializableElement(desc, 1, new ArrayListSerializer<>(SupportDevice.Serializer.INSTANCE));
                        flag |= 2;
                    } else {
                        // Same handling for nodes, tracked in bit 1.
                        nodes = (flag & 1) != 0 ? c2.updateSerializableElement(desc, 0, new ArrayListSerializer<>(OldEnv.Serializer.INSTANCE), nodes) : c2.decodeSerializableElement(desc, 0, new ArrayListSerializer<>(OldEnv.Serializer.INSTANCE));
                        flag |= 1;
                    }
                }
            }
            c2.endStructure(desc);
            // A flag of 1, where only nodes was seen, makes the constructor throw for
            // supported_devices. A flag of 3, or all ones from the sequential path, builds the
            // object.
            return new Environment(flag, nodes, supportedDevices, null);
        }

        @Override
        public void serialize(Encoder encoder, Environment value) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(value, "value");
            SerialDescriptor desc = descriptor;
            CompositeEncoder c2 = encoder.beginStructure(desc);
            Environment.writeSelf(value, c2, desc);
            c2.endStructure(desc);
        }

        @Override
        public Environment patch(Decoder decoder, Environment old) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            Intrinsics.checkParameterIsNotNull(old, "old");
            return GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        private EnvironmentSerializer() {
        }
    }

    /**
     * seen carries one bit per element: bit 1 for nodes and bit 2 for supported_devices. nodes is
     * checked first, so when both are absent the error names nodes.
     */
    public Environment(int seen, List<? extends OldEnv> nodes, List<? extends SupportDevice> supportedDevices, SerializationConstructorMarker marker) {
        if ((seen & 1) == 0) {
            throw new MissingFieldException("nodes");
        } else if ((seen & 2) == 0) {
            throw new MissingFieldException("supported_devices");
        } else {
            this.nodes = (List<OldEnv>) nodes;
            this.supportedDevices = (List<SupportDevice>) supportedDevices;
        }
    }

    public static final void writeSelf(Environment self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkParameterIsNotNull(self, "self");
        Intrinsics.checkParameterIsNotNull(output, "output");
        Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
        // Both lists are written every time and in index order, because neither element has a
        // default that could be left out.
        output.encodeSerializableElement(serialDesc, 0, new ArrayListSerializer<>(OldEnv.Serializer.INSTANCE), self.nodes);
        output.encodeSerializableElement(serialDesc, 1, new ArrayListSerializer<>(SupportDevice.Serializer.INSTANCE), self.supportedDevices);
    }

    public static final class EnvironmentCompanion {
        private EnvironmentCompanion() {
        }

        public final KSerializer<Environment> serializer() {
            return EnvironmentSerializer.INSTANCE;
        }
    }

    /**
     * The device list keeps only devices whose isIncomplete is false, in input order. The env list
     * has one entry per node, also in order, and empty inputs give empty lists.
     */
    public final EnvInfo toEnvInfo() {
        ArrayList<EnvInfo.Device> devices = new ArrayList<>();
        for (SupportDevice device : supportedDevices) {
            if (!device.isIncomplete()) {
                devices.add(device.toDevice());
            }
        }
        ArrayList<EnvInfo.Env> envs = new ArrayList<>();
        for (OldEnv env : nodes) {
            envs.add(env.toEnv());
        }
        return new EnvInfo(envs, devices);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Environment) {
                Environment o = (Environment) other;
                if (Intrinsics.areEqual(this.nodes, o.nodes)) {
                    if (Intrinsics.areEqual(this.supportedDevices, o.supportedDevices)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Combines the two list hashes as nodesHash * 31 + devicesHash, over the same two fields that
     * equals compares.
     */
    public int hashCode() {
        List<OldEnv> list = this.nodes;
        int i = 0;
        int result = (list != null ? list.hashCode() : 0) * 31;
        List<SupportDevice> list2 = this.supportedDevices;
        if (list2 != null) {
            i = list2.hashCode();
        }
        return result + i;
    }

    public String toString() {
        return "Environment(nodes=" + this.nodes + ", supported_devices=" + this.supportedDevices + ")";
    }
}
