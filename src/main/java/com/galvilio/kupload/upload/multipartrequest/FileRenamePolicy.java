package com.galvilio.kupload.upload.multipartrequest;

import java.io.File;

/**
 * The FileRenamePolicy interface defines a rename policy for uploaded files
 * to deal with duplicate file names.
 * <p>
 * A policy must implement the one method defined in this interface.
 *
 * @see java.io.File
*/
public interface FileRenamePolicy {

  /**
   * Take a file and return a non-clashing replacement.
   *
   * @param f the suggested file
   * @return the same file if there is no clash, otherwise a new non-clashing file
   */
  File rename (File f);

}
