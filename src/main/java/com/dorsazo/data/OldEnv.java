/*
 * Holds an environment record with name_en, name_cn and a list of base URLs, all required, and
 * converts it to and from a kotlinx.serialization format. deserialize reads elements by index into
 * locals and sets one seen bit per element; the seen-taking constructor then throws for the first
 * missing one. serialize brackets the static write, which writes all three in index order. toEnv
 * builds an EnvInfo.Env from the three fields plus a server list that getNtpServers picks from
 * name_en, and that list is never serialized. equals, hashCode and toString use only the three
 * serialized fields.
 */
package com.dorsazo.data;

import kotlin.collections.CollectionsKt;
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
import kotlinx.serialization.internal.StringSerializer;

import java.util.List;

public final class OldEnv {
  private final String nameEn;
  private final String nameCn;
  private final List<String> baseUrl;

  /**
   * Bits 1, 2 and 4 of seen mark name_en, name_cn and base_url. They are checked in that order,
   * and the first clear bit throws MissingFieldException naming that element.
   */
  public OldEnv(int seen, String nameEn, String nameCn, List<String> baseUrl, SerializationConstructorMarker marker) {
    if ((seen & 1) == 0) {
      throw new MissingFieldException("name_en");
    }
    this.nameEn = nameEn;
    if ((seen & 2) == 0) {
      throw new MissingFieldException("name_cn");
    }
    this.nameCn = nameCn;
    if ((seen & 4) == 0) {
      throw new MissingFieldException("base_url");
    }
    this.baseUrl = baseUrl;
  }

  public static final class Serializer implements GeneratedSerializer<OldEnv> {
    /**
     * Shared serializer instance, declared before the static block so it is already set when the
     * descriptor is built with it.
     */
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final SerialDescriptor descriptor;

    static {
      // Element order fixes indices 0 to 2, which deserialize, write and childSerializers rely on.
      // Reorder all of them together or none.
      PluginGeneratedSerialDescriptor desc = new SerialClassDescImpl("com.dorsazo.data.OldEnv", INSTANCE, 3);
      // Every flag is false, marking each element required, which is why the constructor has no
      // default branch for any of them.
      desc.addElement("name_en", false);
      desc.addElement("name_cn", false);
      desc.addElement("base_url", false);
      descriptor = desc;
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public OldEnv patch(Decoder decoder, OldEnv old) {
      update(decoder, old);
      throw null;
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      // Serializers in element index order: two strings, then a list of strings for base_url.
      return new KSerializer[] {
          StringSerializer.INSTANCE,
          StringSerializer.INSTANCE,
          new ArrayListSerializer<>(StringSerializer.INSTANCE)
          };
    }

    @Override
    public OldEnv deserialize(Decoder decoder) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      SerialDescriptor desc = descriptor;
      CompositeDecoder input = decoder.beginStructure(desc);
      // one bit per element that has been read
      int seen = 0;
      String nameEn = null;
      String nameCn = null;
      List baseUrl = null;
      if (!input.decodeSequentially()) {
        // The label is needed because a bare break inside the switch would leave only the switch,
        // not the loop.
        loop: for(;;) {
          int index = input.decodeElementIndex(desc);
          switch (index) {
            // -1: no more elements
            case -1:
              break loop;
            // A repeated name_en overwrites the earlier string, so the last one read wins, unlike
            // base_url below.
            case 0: {
              nameEn = input.decodeStringElement(desc, 0);
              seen |= 1;
              break;
            }
            case 1: {
              nameCn = input.decodeStringElement(desc, 1);
              seen |= 2;
              break;
            }
            case 2: {
              ArrayListSerializer<String> baseUrlSerializer = new ArrayListSerializer<>(StringSerializer.INSTANCE);
              // A repeated base_url is passed to updateSerializableElement along with the list
              // already read. The first one uses decodeSerializableElement.
              baseUrl = (List)((seen & 4) != 0
                ? input.updateSerializableElement(desc, 2, baseUrlSerializer, baseUrl)
                : input.decodeSerializableElement(desc, 2, baseUrlSerializer));
              seen |= 4;
              break;
            }        default: throw new UnknownFieldException(index);
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        // Reads indices 0, 1 and 2 in the same order write emits them.
        nameEn = input.decodeStringElement(desc, 0);
        nameCn = input.decodeStringElement(desc, 1);
        baseUrl = (List)input.decodeSerializableElement(desc, 2, new ArrayListSerializer<>(StringSerializer.INSTANCE));
      }
      input.endStructure(desc);
      return new OldEnv(seen, nameEn, nameCn, baseUrl, null);
    }

    public OldEnv update(Decoder decoder, OldEnv old) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      Intrinsics.checkParameterIsNotNull(old, "old");
      GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
      throw null;
    }
      public void serialize(Encoder encoder, OldEnv value) {
        Intrinsics.checkParameterIsNotNull(encoder, "encoder");
        Intrinsics.checkParameterIsNotNull(value, "value");
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        write(value, output, desc);
        output.endStructure(desc);
      }
  }

  /**
   * Computed on each call from nameEn rather than stored; nameEn must not be null, since a switch
   * on a null String throws NullPointerException.
   */
  public List<String> getNtpServers() {
    switch (nameEn) {
      // A String switch matches with equals, so only this exact, case-sensitive name gets the
      // two-entry list.
      case "wanda":
        return CollectionsKt.listOf(new String[] {"10.0.5.55", "10.0.5.56"});
      // Any other name, the empty string included, gets the same three-entry list.
      default:
        return CollectionsKt.listOf(new String[] {"ts.vendor.example", "cn.pool.ntp.org",
              "pool.ntp.org"});
    }
  }

  /**
   * All three elements are required, so each is written unconditionally, without
   * shouldEncodeElementDefault.
   */
  public static void write(OldEnv self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.checkParameterIsNotNull(self, "self");
      Intrinsics.checkParameterIsNotNull(output, "output");
      Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
      output.encodeStringElement(serialDesc, 0, self.nameEn);
    output.encodeStringElement(serialDesc, 1, self.nameCn);
    output.encodeSerializableElement(serialDesc, 2, new ArrayListSerializer<>(StringSerializer.INSTANCE), self.baseUrl);
  }

  /**
   * baseUrl is passed by reference, while getNtpServers builds a new list on every call, so two
   * calls give two different server list objects.
   */
  public EnvInfo.Env toEnv() {
    return new EnvInfo.Env(nameEn, nameCn,
        baseUrl, getNtpServers());
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other instanceof OldEnv) {
      OldEnv o = (OldEnv) other;
      // Intrinsics.areEqual counts two nulls as equal and a null against a non-null as unequal, so
      // a null field does not throw here.
      return (Intrinsics.areEqual(nameEn, o.nameEn))
          && (Intrinsics.areEqual(nameCn, o.nameCn))
          && (Intrinsics.areEqual(baseUrl, o.baseUrl));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    // Each field is folded in with multiplier 31, a null adding 0, so objects equal under equals
    // hash alike; with all three fields null the result is 0.
    result = 31 * result + ((nameEn != null) ? nameEn.hashCode() : 0);
    result = 31 * result + ((nameCn != null) ? nameCn.hashCode() : 0);
    result = 31 * result + ((baseUrl != null) ? baseUrl.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The labels use the serial names, not the Java field names.
    return "OldEnv("
      + "name_en=" + nameEn + ", "
      + "name_cn=" + nameCn + ", "
      + "base_url=" + baseUrl
      + ")";
  }
}
