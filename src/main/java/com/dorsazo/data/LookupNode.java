/*
 * Describes one node entry made of eight values: name, nodeId, ipAddr, port, baseUrl, cDomain,
 * cHost and cPort. It is read from and written to a serialized form with kotlinx.serialization.
 * Every element is optional: deserialize sets one bit per element it finds, and the seen-bits
 * constructor fills any missing string with an empty string and any missing int with 0. writeSelf
 * leaves out each value equal to that default unless the encoder asks for defaults, so reading
 * back what was written gives an equal object. toNode turns an entry into a Lookup.Node under a
 * name the caller chooses.
 */
package com.dorsazo.data;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.StringSerializer;

public final class LookupNode {
    private final String baseUrl;
    private final String cDomain;
    private final String cHost;
    private final int cPort;
    private final String ipAddr;
    private final String name;
    private final String nodeId;
    private final int port;

    public static final class LookupNodeSerializer implements GeneratedSerializer<LookupNode> {

        public static final LookupNodeSerializer INSTANCE = new LookupNodeSerializer();
        /**
         * Eight elements, indexed 0 to 7 in the order they are added below. That order must agree
         * with childSerializers, the switch in deserialize and the indices in writeSelf.
         */
        private static final PluginGeneratedSerialDescriptor descriptor = new SerialClassDescImpl("com.dorsazo.data.LookupNode", INSTANCE, 8);

        static {
            PluginGeneratedSerialDescriptor desc = descriptor;
            // Serial keys are snake_case and differ from the field names; for example, node_id
            // fills nodeId and c_port fills cPort. The true argument marks each element optional.
            desc.addElement("name", true);
            desc.addElement("node_id", true);
            desc.addElement("ip_addr", true);
            desc.addElement("port", true);
            desc.addElement("base_url", true);
            desc.addElement("c_domain", true);
            desc.addElement("c_host", true);
            desc.addElement("c_port", true);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // Positions 3 and 7 are the ints port and cPort, and every other position is a string.
            return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, IntSerializer.INSTANCE, stringSerializer, stringSerializer, stringSerializer, IntSerializer.INSTANCE};
        }

        @Override
        public LookupNode deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor desc = descriptor;
            CompositeDecoder c2 = decoder.beginStructure(desc);
            int flag = 0;
            String name = null;
            String nodeId = null;
            String ipAddr = null;
            int port = 0;
            String baseUrl = null;
            String cDomain = null;
            String cHost = null;
            int cPort = 0;
            // In sequential mode all eight elements are read in index order and flag becomes all
            // ones, so no default is applied.
            if (c2.decodeSequentially()) {
                name = c2.decodeStringElement(desc, 0);
                nodeId = c2.decodeStringElement(desc, 1);
                ipAddr = c2.decodeStringElement(desc, 2);
                port = c2.decodeIntElement(desc, 3);
                baseUrl = c2.decodeStringElement(desc, 4);
                cDomain = c2.decodeStringElement(desc, 5);
                cHost = c2.decodeStringElement(desc, 6);
                cPort = c2.decodeIntElement(desc, 7);
                flag = Integer.MAX_VALUE;
            } else {
                boolean reading = true;
                while (reading) {
                    int i = c2.decodeElementIndex(desc);
                    // Element index i sets bit 1 << i. For example, input with only name and port
                    // yields flag 1 | 8 = 9, so the other six values become defaults. A key that
                    // appears twice simply overwrites the earlier value.
                    switch (i) {
                        case -1:
                            reading = false;
                            break;
                        case 0:
                            name = c2.decodeStringElement(desc, 0);
                            flag |= 1;
                            break;
                        case 1:
                            nodeId = c2.decodeStringElement(desc, 1);
                            flag |= 2;
                            break;
                        case 2:
                            ipAddr = c2.decodeStringElement(desc, 2);
                            flag |= 4;
                            break;
                        case 3:
                            port = c2.decodeIntElement(desc, 3);
                            flag |= 8;
                            break;
                        case 4:
                            baseUrl = c2.decodeStringElement(desc, 4);
                            flag |= 16;
                            break;
                        case 5:
                            cDomain = c2.decodeStringElement(desc, 5);
                            flag |= 32;
                            break;
                        case 6:
                            cHost = c2.decodeStringElement(desc, 6);
                            flag |= 64;
                            break;
                        case 7:
                            cPort = c2.decodeIntElement(desc, 7);
                            flag |= 128;
                            break;
                        // Indices beyond 7 are rejected, not skipped.
                        default:
                            throw new UnknownFieldException(i);
                    }
                }
            }
            c2.endStructure(desc);
            return new LookupNode(flag, name, nodeId, ipAddr, port, baseUrl, cDomain, cHost, cPort, null);
        }

        @Override
        public void serialize(Encoder encoder, LookupNode value) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(value, "value");
            SerialDescriptor desc = descriptor;
            CompositeEncoder c2 = encoder.beginStructure(desc);
            LookupNode.writeSelf(value, c2, desc);
            c2.endStructure(desc);
        }

        @Override
        public LookupNode patch(Decoder decoder, LookupNode old) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            Intrinsics.checkParameterIsNotNull(old, "old");
            return GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        private LookupNodeSerializer() {
        }
    }

    /**
     * A clear bit selects the default for that element, an empty string or 0. The passed value is
     * used only when its bit is set, so the null and 0 placeholders from deserialize never end up
     * in fields marked absent.
     */
    public LookupNode(int seen, String name, String nodeId, String ipAddr, int port, String baseUrl, String cDomain, String cHost, int cPort, SerializationConstructorMarker marker) {
        if ((seen & 1) != 0) {
            this.name = name;
        } else {
            this.name = "";
        }
        if ((seen & 2) != 0) {
            this.nodeId = nodeId;
        } else {
            this.nodeId = "";
        }
        if ((seen & 4) != 0) {
            this.ipAddr = ipAddr;
        } else {
            this.ipAddr = "";
        }
        if ((seen & 8) != 0) {
            this.port = port;
        } else {
            this.port = 0;
        }
        if ((seen & 16) != 0) {
            this.baseUrl = baseUrl;
        } else {
            this.baseUrl = "";
        }
        if ((seen & 32) != 0) {
            this.cDomain = cDomain;
        } else {
            this.cDomain = "";
        }
        if ((seen & 64) != 0) {
            this.cHost = cHost;
        } else {
            this.cHost = "";
        }
        if ((seen & 128) != 0) {
            this.cPort = cPort;
        } else {
            this.cPort = 0;
        }
    }

    /**
     * Every string must be non-null. Ports are stored as given, with no range check.
     */
    public LookupNode(String name, String id, String ip, int port, String baseUrl, String cDomain, String cHost, int cPort) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(ip, "ip");
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        Intrinsics.checkParameterIsNotNull(cDomain, "cDomain");
        Intrinsics.checkParameterIsNotNull(cHost, "cHost");
        this.name = name;
        this.nodeId = id;
        this.ipAddr = ip;
        this.port = port;
        this.baseUrl = baseUrl;
        this.cDomain = cDomain;
        this.cHost = cHost;
        this.cPort = cPort;
    }

    /**
     * Here a set bit means use the default, the reverse of the seen-bits constructor. Mask 255
     * sets all eight bits, so every argument is ignored and nulls are allowed.
     */
    public LookupNode(String name, String id, String ip, int port, String baseUrl, String cDomain, String cHost, int cPort, int mask) {
        this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? "" : id, (mask & 4) != 0 ? "" : ip, (mask & 8) != 0 ? 0 : port, (mask & 16) != 0 ? "" : baseUrl, (mask & 32) != 0 ? "" : cDomain, (mask & 64) != 0 ? "" : cHost, (mask & 128) != 0 ? 0 : cPort);
    }

    public LookupNode() {
        this(null, null, null, 0, null, null, null, 0, 255);
    }

    public static final void writeSelf(LookupNode self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkParameterIsNotNull(self, "self");
        Intrinsics.checkParameterIsNotNull(output, "output");
        Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
        boolean flag = false;
        // Each element is written only when it differs from its default or when the encoder's
        // shouldEncodeElementDefault asks for it. A name of "" is therefore omitted, and it reads
        // back as "" anyway through the seen-bits constructor.
        if (!Intrinsics.areEqual(self.name, "") || output.shouldEncodeElementDefault(serialDesc, 0)) {
            output.encodeStringElement(serialDesc, 0, self.name);
        }
        if (!Intrinsics.areEqual(self.nodeId, "") || output.shouldEncodeElementDefault(serialDesc, 1)) {
            output.encodeStringElement(serialDesc, 1, self.nodeId);
        }
        if (!Intrinsics.areEqual(self.ipAddr, "") || output.shouldEncodeElementDefault(serialDesc, 2)) {
            output.encodeStringElement(serialDesc, 2, self.ipAddr);
        }
        if (!(self.port == 0) || output.shouldEncodeElementDefault(serialDesc, 3)) {
            output.encodeIntElement(serialDesc, 3, self.port);
        }
        if (!Intrinsics.areEqual(self.baseUrl, "") || output.shouldEncodeElementDefault(serialDesc, 4)) {
            output.encodeStringElement(serialDesc, 4, self.baseUrl);
        }
        if (!Intrinsics.areEqual(self.cDomain, "") || output.shouldEncodeElementDefault(serialDesc, 5)) {
            output.encodeStringElement(serialDesc, 5, self.cDomain);
        }
        if (!Intrinsics.areEqual(self.cHost, "") || output.shouldEncodeElementDefault(serialDesc, 6)) {
            output.encodeStringElement(serialDesc, 6, self.cHost);
        }
        // cPort follows the same default rule, with the comparison held in flag first.
        if (self.cPort != 0) {
            flag = true;
        }
        if (flag || output.shouldEncodeElementDefault(serialDesc, 7)) {
            output.encodeIntElement(serialDesc, 7, self.cPort);
        }
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final String getIpAddr() {
        return this.ipAddr;
    }

    /**
     * The stored name is dropped in favour of the argument. The other seven values carry over
     * unchanged, including any empty strings or zeros left by defaults.
     */
    public final Lookup.Node toNode(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return new Lookup.Node(name, this.nodeId, this.ipAddr, this.port, this.baseUrl, this.cDomain, this.cHost, this.cPort);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LookupNode) {
                LookupNode o = (LookupNode) other;
                // All eight values take part, matching the values hashCode mixes.
                if (Intrinsics.areEqual(this.name, o.name) && Intrinsics.areEqual(this.nodeId, o.nodeId) && Intrinsics.areEqual(this.ipAddr, o.ipAddr) && this.port == o.port && Intrinsics.areEqual(this.baseUrl, o.baseUrl) && Intrinsics.areEqual(this.cDomain, o.cDomain) && Intrinsics.areEqual(this.cHost, o.cHost) && this.cPort == o.cPort) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the eight values in declaration order with a multiplier of 31, adding port and cPort
     * as raw ints, and int overflow simply wraps. port ends up scaled by 31^4, so nodes differing
     * only by 1 in port differ in hash by 923521, while a difference of 1 in cPort changes the
     * hash by 1.
     */
    public int hashCode() {
        String name = this.name;
        int i = 0;
        int result = (name != null ? name.hashCode() : 0) * 31;
        String nodeId = this.nodeId;
        int result2 = (result + (nodeId != null ? nodeId.hashCode() : 0)) * 31;
        String ipAddr = this.ipAddr;
        int result3 = ((result2 + (ipAddr != null ? ipAddr.hashCode() : 0)) * 31) + this.port;
        String baseUrl = this.baseUrl;
        int result4 = ((result3 * 31) + (baseUrl != null ? baseUrl.hashCode() : 0)) * 31;
        String cDomain = this.cDomain;
        int result5 = (result4 + (cDomain != null ? cDomain.hashCode() : 0)) * 31;
        String cHost = this.cHost;
        if (cHost != null) {
            i = cHost.hashCode();
        }
        return ((result5 + i) * 31) + this.cPort;
    }

    public String toString() {
        // The output labels id and ip stand for nodeId and ipAddr.
        return "LookupNode(name=" + this.name + ", id=" + this.nodeId + ", ip=" + this.ipAddr + ", port=" + this.port + ", baseUrl=" + this.baseUrl + ", cDomain=" + this.cDomain + ", cHost=" + this.cHost + ", cPort=" + this.cPort + ")";
    }
}
