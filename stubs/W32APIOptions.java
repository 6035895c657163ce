// Stand-in for JNA's own com.sun.jna.win32.W32APIOptions, for runs on Linux only (stubs/run puts it
// first on the class path). JNA's Windows interfaces (Crypt32, Advapi32, Kernel32…) ask for the
// stdcall convention, which JNA can't call on Linux; these options are the same as JNA's plus the
// plain C convention, so the Windows calls reach the stand-in library built from stubs/windows.c.
package com.sun.jna.win32;

import com.sun.jna.Function;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface W32APIOptions extends StdCallLibrary {
    Map<String, Object> UNICODE_OPTIONS = options(W32APITypeMapper.UNICODE, W32APIFunctionMapper.UNICODE);
    Map<String, Object> ASCII_OPTIONS = options(W32APITypeMapper.ASCII, W32APIFunctionMapper.ASCII);
    Map<String, Object> DEFAULT_OPTIONS = Boolean.getBoolean("w32.ascii") ? ASCII_OPTIONS : UNICODE_OPTIONS;

    private static Map<String, Object> options(Object types, Object names) {
        Map<String, Object> map = new HashMap<>();
        map.put(OPTION_TYPE_MAPPER, types);
        map.put(OPTION_FUNCTION_MAPPER, names);
        map.put(OPTION_CALLING_CONVENTION, Function.C_CONVENTION);
        return Collections.unmodifiableMap(map);
    }
}
