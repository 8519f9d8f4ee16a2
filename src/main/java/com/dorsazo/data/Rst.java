package com.dorsazo.data;

import d.u.d.p;

import e.a.d0.a1;
import e.a.d0.b0;
import e.a.d0.f1;
import e.a.d0.u;
import e.a.d0.u0;
import e.a.i;
import e.a.j;
import e.a.n;
import e.a.t;
import e.a.z;

/**
 * Only "rst" is required. error_code defaults to 0, and error_msg and req_method default to "".
 */
public final class Rst {
  private final String rst;
  private final int errorCode;
  private final String errorMsg;
  private final String reqMethod;

  /**
   * Bits 1, 2, 4 and 8 of seen stand for rst, errorCode, errorMsg and reqMethod. Only bit 1 is
   * enforced. A clear bit takes the default whatever argument is passed, so seen = 1 with
   * errorCode 5 still gives errorCode 0.
   */
  public Rst(int seen, String rst, int errorCode, String errorMsg, String reqMethod, t marker) {
    if ((seen & 1) == 0) {
      throw new j("rst");
    }
    this.rst = rst;
    if ((seen & 2) != 0) {
      this.errorCode = errorCode;
    } else {
      this.errorCode = 0;
    }
    if ((seen & 4) != 0) {
      this.errorMsg = errorMsg;
    } else {
      this.errorMsg = "";
    }
    if ((seen & 8) != 0) {
      this.reqMethod = reqMethod;
    } else {
      this.reqMethod = "";
    }
  }

  public static final class Serializer implements u {
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final n descriptor;

    static {
      u0 desc = new a1("com.dorsazo.data.Rst", INSTANCE, 4);
      desc.i("rst", false);
      // The flag is true exactly for the three elements that the seen-constructor fills with a
      // default. Keep these flags and those defaults in step.
      desc.i("error_code", true);
      desc.i("error_msg", true);
      desc.i("req_method", true);
      descriptor = desc;
    }

    @Override
    public n a() {
      return descriptor;
    }

    @Override
    public Object b(e.a.c_2 decoder, Object old) {
      update(decoder, (Rst) old);
      throw null;
    }

    @Override
    public i<?>[] c() {
      // Entries follow element order (string, int, string, string) and must stay in step with the
      // descriptor.
      return new i[] {
          f1.b,
          b0.b,
          f1.b,
          f1.b
          };
    }

    @Override
    public void e(e.a.g_2 encoder, Object value) {
      serialize(encoder, (Rst) value);
    }

    @Override
    public Rst d(e.a.c_2 decoder) {
      p.c(decoder, "decoder");
      n desc = descriptor;
      e.a.a_2 input = decoder.c(desc);
      // one bit per element that has been read
      int seen = 0;
      String rst = null;
      int errorCode = 0;
      String errorMsg = null;
      String reqMethod = null;
      if (!input.A()) {
        loop: for(;;) {
          int index = input.j(desc);
          switch (index) {
            // -1: no more elements
            case -1:
              break loop;
            case 0: {
              rst = input.o(desc, 0);
              seen |= 1;
              break;
            }
            case 1: {
              // errorCode is read with input.t and written with output.i, so both sides must treat
              // it as an int.
              errorCode = input.t(desc, 1);
              seen |= 2;
              break;
            }
            case 2: {
              errorMsg = input.o(desc, 2);
              seen |= 4;
              break;
            }
            case 3: {
              reqMethod = input.o(desc, 3);
              seen |= 8;
              break;
            }        default: throw new z(index);
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        rst = input.o(desc, 0);
        errorCode = input.t(desc, 1);
        errorMsg = input.o(desc, 2);
        reqMethod = input.o(desc, 3);
      }
      input.d(desc);
      return new Rst(seen, rst, errorCode, errorMsg, reqMethod, null);
    }

    public Rst update(e.a.c_2 decoder, Rst old) {
      p.c(decoder, "decoder");
      p.c(old, "old");
      u.a_2.a(this, decoder, old);
      throw null;
    }
      public void serialize(e.a.g_2 encoder, Rst value) {
        p.c(encoder, "encoder");
        p.c(value, "value");
        n desc = descriptor;
        e.a.b_2 output = encoder.c(desc);
        write(value, output, desc);
        output.d(desc);
      }
  }

  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {}

    public Companion(d.u.d.j marker) {
      this();
    }

    public final i<Rst> serializer() {
      return Serializer.INSTANCE;
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public String getRst() {
    return rst;
  }

  public static void write(Rst self, e.a.b_2 output, n serialDesc) {
    p.c(self, "self");
      p.c(output, "output");
      p.c(serialDesc, "serialDesc");
      output.n(serialDesc, 0, self.rst);
    // Each optional field is written only when it differs from its default, or when output.B
    // returns true for its index. A field left out decodes back to that same default, so the value
    // survives a round trip.
    if ((((self.errorCode != 0) ? 1 : 0) != 0)
      || output.B(serialDesc, 1))
      output.i(serialDesc, 1, self.errorCode);
    if ((((!p.a(self.errorMsg, "")) ? 1 : 0)
          != 0)
      || output.B(serialDesc, 2))
      output.n(serialDesc, 2, self.errorMsg);
    if ((((!p.a(self.reqMethod, "")) ? 1 : 0)
          != 0)
      || output.B(serialDesc, 3))
      output.n(serialDesc, 3, self.reqMethod);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other instanceof Rst) {
      Rst o = (Rst) other;
      return (p.a(rst, o.rst))
          && (errorCode == o.errorCode)
          && (p.a(errorMsg, o.errorMsg))
          && (p.a(reqMethod, o.reqMethod));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + ((rst != null) ? rst.hashCode() : 0);
    // Example: rst with hash h, errorCode 5, and both strings "" (hash 0). The steps give h, then
    // 31h+5, then 961h+155, then 29791h+4805.
    result = 31 * result + errorCode;
    result = 31 * result + ((errorMsg != null) ? errorMsg.hashCode() : 0);
    result = 31 * result + ((reqMethod != null) ? reqMethod.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // reqMethod is labelled "method" here, not by its element name "req_method".
    return "Rst("
      + "rst=" + rst + ", "
      + "errorCode=" + errorCode + ", "
      + "errorMsg=" + errorMsg + ", "
      + "method=" + reqMethod
      + ")";
  }
}
