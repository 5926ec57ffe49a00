package com.syrevan.epub;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the cpu0, cpu1, ... entries of /sys/devices/system/cpu, one for each core.
 */
class CpuFileFilter implements FileFilter {
    private static final Pattern CPU = Pattern.compile("cpu[0-9]+");
    final EpubReaderView host;

    CpuFileFilter(EpubReaderView host) { this.host = host; }

    public boolean accept(File file) {
        return CPU.matcher(file.getName()).matches();
    }
}
