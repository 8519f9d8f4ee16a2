package com.dorsazo.data;

import d.u.d.p;

import e.a.d0.a1;
import e.a.d0.f1;
import e.a.d0.u;
import e.a.d0.u0;
import e.a.i;
import e.a.j;
import e.a.n;
import e.a.t;
import e.a.z;

import java.util.List;

/**
 * All three elements are required. The NTP server list is not stored; it is derived from nameEn on
 * every call.
 */
public final class OldEnv {
  private final String nameEn;
  private final String nameCn;
  private final List<String> baseUrl;

  /**
   * Bits 1, 2 and 4 of seen mark name_en, name_cn and base_url. They are checked in that order,
   * and the first clear bit throws j naming that element.
   */
  public OldEnv(int seen, String nameEn, String nameCn, List<String> baseUrl, t marker) {
    if ((seen & 1) == 0) {
      throw new j("name_en");
    }
    this.nameEn = nameEn;
    if ((seen & 2) == 0) {
      throw new j("name_cn");
    }
    this.nameCn = nameCn;
    if ((seen & 4) == 0) {
      throw new j("base_url");
    }
    this.baseUrl = baseUrl;
  }

  public static final class Serializer implements u {
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final n descriptor;

    static {
      // Element order fixes indices 0 to 2, which d, write and c all rely on. Reorder all of them
      // together or none.
      u0 desc = new a1("com.dorsazo.data.OldEnv", INSTANCE, 3);
      desc.i("name_en", false);
      desc.i("name_cn", false);
      desc.i("base_url", false);
      descriptor = desc;
    }

    @Override
    public n a() {
      return descriptor;
    }

    @Override
    public Object b(e.a.c_2 decoder, Object old) {
      update(decoder, (OldEnv) old);
      throw null;
    }

    @Override
    public i<?>[] c() {
      return new i[] {
          f1.b,
          f1.b,
          new e.a.d0.e_2(f1.b)
          };
    }

    @Override
    public void e(e.a.g_2 encoder, Object value) {
      serialize(encoder, (OldEnv) value);
    }

    @Override
    public OldEnv d(e.a.c_2 decoder) {
      p.c(decoder, "decoder");
      n desc = descriptor;
      e.a.a_2 input = decoder.c(desc);
      // one bit per element that has been read
      int seen = 0;
      String nameEn = null;
      String nameCn = null;
      List baseUrl = null;
      if (!input.A()) {
        loop: for(;;) {
          int index = input.j(desc);
          switch (index) {
            // -1: no more elements
            case -1:
              break loop;
            case 0: {
              nameEn = input.o(desc, 0);
              seen |= 1;
              break;
            }
            case 1: {
              nameCn = input.o(desc, 1);
              seen |= 2;
              break;
            }
            case 2: {
              e.a.d0.e_2 baseUrlSerializer = new e.a.d0.e_2(f1.b);
              // A repeated base_url is passed to input.x along with the list already read. The
              // first one uses input.g.
              baseUrl = (List)((seen & 4) != 0
                ? input.x(desc, 2, baseUrlSerializer, baseUrl)
                : input.g(desc, 2, baseUrlSerializer));
              seen |= 4;
              break;
            }        default: throw new z(index);
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        nameEn = input.o(desc, 0);
        nameCn = input.o(desc, 1);
        baseUrl = (List)input.g(desc, 2, new e.a.d0.e_2(f1.b));
      }
      input.d(desc);
      return new OldEnv(seen, nameEn, nameCn, baseUrl, null);
    }

    public OldEnv update(e.a.c_2 decoder, OldEnv old) {
      p.c(decoder, "decoder");
      p.c(old, "old");
      u.a_2.a(this, decoder, old);
      throw null;
    }
      public void serialize(e.a.g_2 encoder, OldEnv value) {
        p.c(encoder, "encoder");
        p.c(value, "value");
        n desc = descriptor;
        e.a.b_2 output = encoder.c(desc);
        write(value, output, desc);
        output.d(desc);
      }
  }

  public List<String> getNtpServers() {
    // Switching on a null nameEn throws NullPointerException. One environment name gets its own
    // two servers. Every other name, including unknown ones, gets the three-entry default list.
    switch (nameEn) {
      case "wanda":
        return d.s.g_2.d(new String[] {"10.0.5.55", "10.0.5.56"});
      default:
        return d.s.g_2.d(new String[] {"ts.vendor.example", "cn.pool.ntp.org",
              "pool.ntp.org"});
    }
  }

  public static void write(OldEnv self, e.a.b_2 output, n serialDesc) {
    p.c(self, "self");
      p.c(output, "output");
      p.c(serialDesc, "serialDesc");
      output.n(serialDesc, 0, self.nameEn);
    output.n(serialDesc, 1, self.nameCn);
    output.j(serialDesc, 2, new e.a.d0.e_2(f1.b), self.baseUrl);
  }

  /**
   * The NTP list is computed here, so the Env receives it even though it was never serialized.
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
      // Only the three serialized fields are compared. The NTP list follows from nameEn, so it
      // needs no check of its own.
      return (p.a(nameEn, o.nameEn))
          && (p.a(nameCn, o.nameCn))
          && (p.a(baseUrl, o.baseUrl));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    // If only nameEn is non-null, with hash h, the result is 31*31*h = 961h.
    result = 31 * result + ((nameEn != null) ? nameEn.hashCode() : 0);
    result = 31 * result + ((nameCn != null) ? nameCn.hashCode() : 0);
    result = 31 * result + ((baseUrl != null) ? baseUrl.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "OldEnv("
      + "name_en=" + nameEn + ", "
      + "name_cn=" + nameCn + ", "
      + "base_url=" + baseUrl
      + ")";
  }
}
