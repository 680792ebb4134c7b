package com.velradex.platform.office.export.model;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.MetaObject;
import com.velradex.util.XmlDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;

/**
 * Folders of the report template export (set by TemplateBase from the application root).
 */
public class ReportSettings {

  /** Where chart images of the report data are written: appRoot/template/temp. */
  public static String imageDir;

  /** Where template images are looked up and dashboard resources are written: appRoot/template/jasper. */
  public static String resourceDir;

  /**
   * Writes the content of the resource item uid (as the upload stores it: Base64 in
   * /item/content) to dir/uid.ext and returns that file name, or null when the item or its
   * content is missing.
   */
  public static String saveResource(Connection connection, UserContext userContext, ContentService contentService, String dir, String uid, String ext) throws Exception {
    MetaObject item = contentService.findObjectByKey(connection, userContext, uid, false);
    if (item == null) {
      return null;
    }
    String xml = contentService.getContentItem(connection, userContext, item, true, 3);
    if (xml == null) {
      return null;
    }
    XmlDocument doc = new XmlDocument(xml);
    byte[] data = ContentService.decodeBase64Bytes(XmlDocument.getNodeText(doc.selectNode("/smsg/item/content")).trim());
    if (data == null || data.length == 0) {
      return null;
    }
    String fileName = uid + "." + ext;
    File file = new File(dir, fileName);
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
    } finally {
      out.close();
    }
    return fileName;
  }
}
