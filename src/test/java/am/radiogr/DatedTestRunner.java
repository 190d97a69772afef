/*
 * Adds CalendarInterceptor to Robolectric's interceptor list, so Calendar.getInstance() in
 * instrumented classes is answered by now(). now() takes a fresh instance and, when "test.date" is
 * set, moves only its instant there, keeping the default zone and locale.
 */
package am.radiogr;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Runs tests with the date under their control: in the app classes a test's
 * {@code @Config(instrumentedPackages)} names, Calendar.getInstance() reads the time set in the
 * system property "test.date" (milliseconds since the epoch), or now when it is not set.
 */
public class DatedTestRunner extends RobolectricTestRunner {
    public DatedTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    public static Calendar now() {
        Calendar calendar = Calendar.getInstance();
        String date = System.getProperty("test.date");
        if (date != null) {
            // A value that is not a whole number of milliseconds makes Long.parseLong throw
            // NumberFormatException.
            calendar.setTimeInMillis(Long.parseLong(date));
        }
        return calendar;
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Copied from the superclass's list so Robolectric's own interceptors keep working
        // alongside this one.
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new CalendarInterceptor());
        return interceptors;
    }

    /** Answers Calendar.getInstance() calls with {@link #now()}. */
    public static class CalendarInterceptor extends Interceptor {
        public CalendarInterceptor() {
            super(new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // The intercepted call's class, receiver and arguments are all ignored.
            return (theClass, value, params) -> now();
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // findStatic needs type to match now()'s signature, taking nothing and returning
            // Calendar, or it throws NoSuchMethodException.
            return MethodHandles.lookup().findStatic(DatedTestRunner.class, "now", type);
        }
    }
}
