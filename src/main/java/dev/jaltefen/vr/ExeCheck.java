/*
 * Decides whether a Windows executable is the same build as a reference description. compare reads
 * the PE header and section table through sections, stops on an image-base mismatch, then requires
 * each reference section to fit inside a file section and within SizeOfImage. Only after that does
 * it rebuild each reference page with image, zero the skip ranges and compare CRC32 values. A
 * Reference is filled line by line through add before compare runs, and a Result carries every
 * finding.
 */
package dev.jaltefen.vr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Is the selected file the build the VR patch is written against?
 *
 * <p>First the <em>layout</em> is checked (image base, section addresses and sizes), then the
 * <em>content</em>: reference pages are rebuilt from the file's sections, the skipped ranges are
 * zeroed, and each page's CRC32 is compared with its fingerprint.
 */
final class ExeCheck {
  static final int PAGE = 4096;
  /** More changed pages than this mean another build. */
  static final int MAX_PAGES_CHANGED = 16;

  private ExeCheck() {
  }

  /**
   * Little-endian and bounds-checked, so a truncated file throws; compare turns that into a "not a
   * Windows program" result.
   */
  private static int u16(byte[] b, long offset) {
    if (offset < 0 || offset + 2 > b.length) throw new IndexOutOfBoundsException();
    int o = (int) offset;
    return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
  }

  /**
   * Returned as a long so values above 2^31 stay positive, e.g. bytes ff ff ff ff give 4294967295.
   */
  private static long u32(byte[] b, long offset) {
    if (offset < 0 || offset + 4 > b.length) throw new IndexOutOfBoundsException();
    int o = (int) offset;
    return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8) | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
  }

  /**
   * Fills header with timestamp, image base and image size, and appends the section names
   * separated by spaces. Each returned entry is {virtual address, virtual size, raw size, raw file
   * offset}.
   */
  private static List<long[]> sections(byte[] b, long[] header, StringBuilder names) {
    long pe = u32(b, 0x3C);
    if (u32(b, pe) != 0x00004550) throw new IllegalArgumentException("no PE header");
    int count = u16(b, pe + 6);
    header[0] = u32(b, pe + 8); // link timestamp, seconds since 1970
    header[1] = u32(b, pe + 52); // ImageBase
    header[2] = u32(b, pe + 80); // SizeOfImage
    // The section table starts after the 24-byte signature and file header plus the optional
    // header, whose size is read at pe+20.
    long table = pe + 24 + u16(b, pe + 20);
    List<long[]> result = new ArrayList<>();
    // At most 96 entries are read whatever count says, which bounds the work on a damaged header.
    for (int i = 0; i < count && i < 96; i++, table += 40) {
      StringBuilder name = new StringBuilder();
      for (int k = 0; k < 8; k++) {
        // A name byte past the end of the array throws, which compare catches; bytes that are not
        // printable become '?'.
        int c = b[(int) (table + k)] & 0xff;
        if (c == 0) break;
        name.append(c >= 0x20 && c < 0x7f ? (char) c : '?');
      }
      names.append(i > 0 ? " " : "").append(name);
      result.add(new long[] {u32(b, table + 12), u32(b, table + 8), u32(b, table + 16), u32(b, table + 20)});
    }
    return result;
  }

  /** Maps the file's sections into an image of the given length starting at the given address. */
  private static byte[] image(byte[] exe, List<long[]> sections, long base, int length) {
    byte[] out = new byte[length];
    for (long[] s : sections) {
      long address = s[0], size = s[1], raw = s[2], offset = s[3];
      // Only bytes backed by file data are copied. A section at 0x1000 with raw size 0x200 and
      // virtual size 0x800 fills 512 bytes of a 4096-byte page there, and the rest stays zero.
      long from = Math.max(base, address), to = Math.min(base + length, address + Math.min(raw, size));
      for (long v = from; v < to; v++) {
        long file = offset + (v - address);
        // File offsets outside the array are skipped, so those bytes stay zero.
        if (file >= 0 && file < exe.length) out[(int) (v - base)] = exe[(int) file];
      }
    }
    return out;
  }

  static final class Result {
    boolean windowsProgram;
    boolean layout;
    long timestamp, base, sizeOfImage;
    String sectionNames = "";
    int pagesChanged, pagesChecked;
    long firstChanged = -1, size;
    String why = "";

    /**
     * Every stage must pass, and pagesChecked > 0 keeps a reference with no pages from counting as
     * a match.
     */
    boolean sameBuild() {
      return windowsProgram && layout && pagesChecked > 0 && pagesChanged <= MAX_PAGES_CHANGED;
    }

    /**
     * timestamp is seconds since 1970, shown as a UTC date; 0 shows "?".
     */
    String built() {
      if (timestamp == 0) return "?";
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(new Date(timestamp * 1000));
    }
  }

  static final class Reference {
    long base = -1, sizeOfImage;
    final List<long[]> sections = new ArrayList<>(); // {address, size, rawSize}
    final List<long[]> skips = new ArrayList<>(); // {address, size}
    final List<long[]> pages = new ArrayList<>(); // {address, length, crc}

    /**
     * Numbers are hexadecimal, and a section line skips field 1. A known keyword with bad or
     * missing fields still returns true but adds nothing, so only unknown keywords return false.
     */
    boolean add(String[] line) {
      try {
        switch (line[0]) {
          case "base":
            base = Long.parseLong(line[1], 16);
            sizeOfImage = Long.parseLong(line[2], 16);
            return true;
          case "section":
            sections.add(new long[] {
                Long.parseLong(line[2], 16), Long.parseLong(line[3], 16), Long.parseLong(line[4], 16)});
            return true;
          case "skip":
            skips.add(new long[] {Long.parseLong(line[1], 16), Long.parseLong(line[2], 16)});
            return true;
          case "page":
            pages.add(new long[] {
                Long.parseLong(line[1], 16), Long.parseLong(line[2], 16), Long.parseLong(line[3], 16)});
            return true;
          default:
            return false;
        }
      } catch (RuntimeException e) {
        return line.length > 0
            && (line[0].equals("base") || line[0].equals("section") || line[0].equals("skip")
                || line[0].equals("page"));
      }
    }

    /**
     * base stays -1 until a base line has been read.
     */
    boolean usable() {
      return base >= 0 && !pages.isEmpty();
    }
  }

  static Result compare(byte[] exe, Reference reference) {
    Result result = new Result();
    result.size = exe.length;
    long[] header = new long[3];
    StringBuilder names = new StringBuilder();
    List<long[]> sections;
    try {
      sections = sections(exe, header, names);
    } catch (RuntimeException e) {
      result.why = "it is not a Windows program (a damaged copy, or another file named sh3.exe)";
      return result;
    }
    result.windowsProgram = true;
    result.timestamp = header[0];
    result.base = header[1];
    result.sizeOfImage = header[2];
    result.sectionNames = names.toString();
    if (result.base != reference.base) {
      result.why = "it is a program for another address (another build)";
      return result;
    }
    for (long[] s : reference.sections) {
      long address = s[0], size = s[1], raw = s[2];
      boolean matched = false;
      // The reference section's raw extent must lie in one file section, measured against the
      // larger of that section's virtual and raw size.
      for (long[] section : sections)
        if (section[0] <= address && section[0] + Math.max(section[1], section[2]) >= address + raw)
          matched = true;
      if (!matched || result.sizeOfImage < address + size) {
        result.why = "its data is laid out differently (another build)";
        return result;
      }
    }
    result.layout = true;
    CRC32 crc = new CRC32();
    for (long[] page : reference.pages) {
      long base = page[0];
      int length = (int) page[1];
      // Pages are compared by address in the rebuilt image, so a moved file offset alone does not
      // count as a change.
      byte[] data = image(exe, sections, base, length);
      // Skip ranges are zeroed so that bytes inside them never affect the CRC.
      for (long[] skip : reference.skips) {
        long from = Math.max(base, skip[0]), to = Math.min(base + length, skip[0] + skip[1]);
        for (long v = from; v < to; v++) data[(int) (v - base)] = 0;
      }
      crc.reset();
      crc.update(data, 0, length);
      result.pagesChecked++;
      if (crc.getValue() != page[2]) {
        result.pagesChanged++;
        if (result.firstChanged < 0) result.firstChanged = base;
      }
    }
    // Up to MAX_PAGES_CHANGED mismatches leave why empty, and sameBuild then still reports a
    // match.
    if (result.pagesChanged > MAX_PAGES_CHANGED)
      result.why = "its data differs from the 2003-09-03 build's in " + result.pagesChanged + " of "
          + result.pagesChecked + " places (another build, or a copy still encrypted by its disc's copy protection)";
    return result;
  }
}
