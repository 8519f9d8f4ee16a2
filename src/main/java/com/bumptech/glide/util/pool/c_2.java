package com.bumptech.glide.util.pool;

/**
 * 对象池状态验证器
 */
public abstract class c_2 {
    private static final boolean DEBUG = false;

    // 标记对象是否已被释放
    abstract void b(boolean isReleased);

    // 对象已被释放时抛出异常
    public abstract void c();

    // 创建一个验证器
    public static c_2 a() {
        return new b_2();
    }

    /**
     * With a private constructor only the nested classes can extend this, so a() is the way to get
     * a validator.
     */
    private c_2() {
        // Do nothing.
    }

    private static class b_2 extends c_2 {
        // 当前的状态，通过 volatile 的方式修改、访问状态，以便让其它线程获知状态的更新情况
        private volatile boolean a;

        b_2() {
            // Do nothing.
        }

        @Override
        public void b(boolean isReleased) {
            this.a = isReleased;
        }

        @Override
        public void c() {
            // Throws from the moment b(true) is called until b(false) clears the flag again.
            if (a) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
