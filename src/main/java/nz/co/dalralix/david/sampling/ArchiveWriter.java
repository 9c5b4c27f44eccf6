/*
 * Collects profile samples into an in-memory Profile and saves it as an archive file in the output
 * directory. The constructor and newArchive pick a fresh, timestamp-named target file and start an
 * empty Profile. addProfile appends samples, and writeArchive rewrites the whole current Profile
 * to that same file each time it is called. Callers share currentArchive across threads and guard
 * it by synchronizing on the ArchiveWriter instance.
 */
package nz.co.dalralix.david.sampling;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import nz.co.dalralix.david.encoding.Profile;
import nz.co.dalralix.david.encoding.ProfileWriter;
import nz.co.dalralix.david.encoding.ReportWriter;
import nz.co.dalralix.david.encoding.Sample;
import nz.co.dalralix.david.encoding.SampleBatch;

final class ArchiveWriter {
  private final ConsoleLog log;
  
  private final File directory;
  
  /**
   * PersistTask reads and replaces this under the writer's monitor; it is non-null once the
   * constructor has run, because the constructor calls newArchive.
   */
  Profile currentArchive = null;
  
  private File archiveFile = null;
  
  public ArchiveWriter(ConsoleLog log, File directory) {
    this.log = log;
    this.directory = directory;
    newArchive();
  }
  
  /**
   * The returned batch count acts as a generation number, which PersistTask later compares to
   * decide whether its save is still the newest.
   */
  public final int addProfile(Sample sample) {
    this.currentArchive.addSample(sample);
    return this.currentArchive.batchCount();
  }
  
  /**
   * The Profile and the target file are replaced together, so later writes go to a new file and
   * the previous file keeps its last saved content.
   */
  public final void newArchive() {
    this.currentArchive = new Profile(Profiler.pruner);
    this.archiveFile = nextArchiveFile();
  }
  
  /**
   * Writes to a temp file in the same directory and renames it over the target. If writing fails,
   * the temp file is removed and the previous archive file is left as it was.
   */
  public final Path writeArchive() throws IOException {
    File file = this.archiveFile;
    File tmp = File.createTempFile(file.getName(), null, file.getParentFile());
    try (OutputStream dos = new FileOutputStream(tmp)) {
      Profile archive = this.currentArchive;
      dos.write(ReportWriter.getHeader());
      // The zip stream is not a try resource, so closing dos at the end of the block closes the
      // file; finish must run first to write the zip's central directory.
      ZipOutputStream zos = new ZipOutputStream(dos);
      ZipEntry metadataEntry = new ZipEntry("metadata/metadata.properties");
      zos.putNextEntry(metadataEntry);
      Properties metadata = new Properties();
      metadata.setProperty("version", "2");
      metadata.setProperty("ArchiveId", archive.uuid);
      metadata.store(zos, null);
      zos.closeEntry();
      ZipEntry indexEntry = new ZipEntry("metadata/index");
      zos.putNextEntry(indexEntry);
      ProfileWriter.writeMethods(archive.methods, zos);
      zos.closeEntry();
      ZipEntry treeEntry = new ZipEntry("metadata/skeleton");
      zos.putNextEntry(treeEntry);
      ProfileWriter.writeTree(archive.root, zos);
      zos.closeEntry();
      // Entry names must be unique within a zip, so a repeated time string gets a numeric suffix:
      // if two batches both format to T, the second becomes T-1 and a third becomes T-2.
      Set<String> seen = new HashSet<>();
      for (SampleBatch batch : archive.batches) {
        String timeStr = Profile.formatTime(batch);
        if (!seen.add(timeStr)) {
          int i = 1;
          while (!seen.add(timeStr + "-" + i))
            i++; 
          timeStr = timeStr + "-" + i;
        } 
        ZipEntry propsEntry = new ZipEntry(timeStr + "/metadata.properties");
        propsEntry.setTime(batch.time);
        zos.putNextEntry(propsEntry);
        Properties props = ReportWriter.toProperties(batch.info);
        props.store(zos, null);
        zos.closeEntry();
        ZipEntry countsEntry = new ZipEntry(timeStr + "/counts.dat");
        countsEntry.setTime(batch.time);
        zos.putNextEntry(countsEntry);
        ReportWriter.writeAll(batch.samples, zos);
        zos.closeEntry();
      } 
      zos.finish();
      zos.flush();
    } catch (IOException e) {
      tmp.delete();
      throw e;
    } 
    // The old file is deleted first so that the rename does not meet an existing target.
    if (file.exists())
      file.delete(); 
    if (!tmp.renameTo(file)) {
      if (!tmp.delete())
        tmp.deleteOnExit(); 
      throw new IOException("Unable to move temp file to " + file.getAbsolutePath());
    } 
    this.log.info("Archive saved to " + file.getAbsolutePath());
    return file.toPath();
  }
  
  /**
   * Names have one-second resolution, so while a file for the current second exists the loop
   * sleeps a second and tries again; an interrupt only shortens the wait.
   */
  private File nextArchiveFile() {
    File dest;
    while ((dest = new File(this.directory, Profiler.archiveTimeFormat.format(Instant.now()) + ".arc")).exists()) {
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException interruptedException) {}
    } 
    return dest;
  }
}
