/*
 * Copies a PDF from the app's assets into internal storage and opens it in an external viewer.
 * runIntent runs the steps in order. It reads the asset name from a string resource, makes sure a
 * folder exists, copies the asset, wraps the file in a FileProvider content URI, then asks the
 * package manager for viewers. If any viewer is found, a generic VIEW intent is sent. Otherwise a
 * fixed reader package is targeted, and a dialog offering its store page appears if that package
 * is missing.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf23989 {

     /**
      * Closes quietly: null is ignored and an IOException is only printed. In the copy's finally
      * block, this means a failure closing the input still lets the output be closed.
      */
     private void close(Closeable closeable)
     {
          if (closeable == null) {
          	 return;
          }
          try {
             closeable.close();
          } catch (IOException e) {
             e.printStackTrace();
          }
     }

     /**
      * Returns true if a folder named after the class already exists under the files directory or
      * was just made; runIntent stops on false. The PDF itself is written to the files directory,
      * not into this folder.
      */
     private boolean createActivityFolder(Context context) {
     File folder = new File(context.getFilesDir() + File.separator + "Pdf23989");
          return folder.exists() || folder.mkdirs();
     }

     // Copies the named asset into the given file, replacing any existing one.
     private boolean createProviderFile(Context context, String assetName, File file) {
          // The result of delete is not checked; FileOutputStream truncates an existing file
          // anyway, so the copy still starts from empty.
          if (file.exists()) {
              file.delete();
          }
     	 InputStream input = null;
     	 OutputStream output = null;
             try {
               input = context.getAssets().open(assetName);
               output = new FileOutputStream(file);
               // Copies in 1024-byte chunks: a 2500-byte asset is read as 1024, 1024 and 452
               // bytes, then read returns -1 and the loop ends.
               byte[] buffer = new byte[1024];
               while(true) {
                   int read = input.read(buffer);
                     if (read <= 0) {
                        break;
                    }
                output.write(buffer, 0, read);
                }
             return true;
             } catch (IOException e) {
                // A missing asset or a write error lands here and returns false; any bytes already
                // written stay in the file.
                e.printStackTrace();
             return false;
            } finally {
             close(input);
             close(output);
        }
     }


private Intent getBasePDFIntent(Uri uri)
  {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setDataAndType(uri, "application/pdf");
    intent.addCategory("android.intent.category.DEFAULT");
    return intent;
  }

  private Intent getDataAndTypePDFIntent(Uri uri)
  {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setDataAndType(uri, "application/pdf");
    // The receiving viewer may read the content URI; setFlags replaces any other flags.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory("android.intent.category.DEFAULT");
    return intent;
  }

  /**
   * Returns true as soon as at least one default-category activity can handle a PDF view; a null
   * context or an empty or null result gives false.
   */
  boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri)
  {
    boolean flag;
    if (context == null)
      flag = false;
    else {
      Intent intent = getBasePDFIntent(uri);
      // Only activities accepting the DEFAULT category count.
      List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if ((activities == null) || (activities.isEmpty()))
        flag = false;
      else
        flag = true;
    }
    return flag;
  }

  /**
   * setPackage limits the intent to one fixed package, so startActivity throws
   * ActivityNotFoundException when that app is absent. The catch then offers its store page in a
   * yes/no dialog.
   */
  void openUsingAdobe(Context ctx, Uri uri) {
      if ((ctx != null) || (uri != null)) {
          Intent intent = getDataAndTypePDFIntent(uri);
          intent.setPackage("com.adobe.reader");
          try {
              ctx.startActivity(intent);
          } catch (ActivityNotFoundException e) {
              try {
                  AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                  builder.setTitle("Adobe Reader")
                          .setCancelable(true)
                          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  // Store variants are checked in order through MarketUtils; the
                                  // first match returns, and the last call is the default. Each
                                  // call passes an app-scheme link and a web link.
                                  if (MarketUtils.isAmazonStore()) {
                                      MarketUtils.openStore(ctx, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                      return;
                                  }
                                  if (MarketUtils.isSamsungStore()) {
                                      String samsungLink = MarketUtils.samsungStoreLink("com.adobe.reader");
                                      MarketUtils.openStore(ctx, samsungLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                      return;
                                  }
                                  MarketUtils.openStore(ctx, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                              }
                          })
                          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  dialog.cancel();
                              }
                          });
                  builder.create()
                          .show();
              } catch (ActivityNotFoundException e2) {
                  // Reached only if building or showing the dialog throws; the button handler runs
                  // later, outside this try, so exceptions from openStore are not caught here.
                  Toast.makeText(ctx, R.string.market_not_installed, Toast.LENGTH_SHORT)
                          .show();
              }
          }
          // Runs after both the successful launch and the dialog path, since show does not wait
          // for the user's answer.
          Analytics.logEvent("PDF", uri.toString(), null);
      }
  }

  /**
   * Sends the view intent without a package, letting the system pick any matching viewer; if none
   * starts, falls back to the fixed-package path and its store dialog.
   */
  void openUsingGenericViewer(Context ctx, Uri uri)
  {
    if ((ctx != null) || (uri != null)) {
          Intent intent = getDataAndTypePDFIntent(uri);
          try
          {
              ctx.startActivity(intent);
          }
          catch (ActivityNotFoundException e) {
              openUsingAdobe(ctx, uri);
          }
      }
  }

    public void runIntent(Context context)
    {
       String filePDFName = context.getApplicationContext()
                                   .getResources()
                                   .getString(R.string.Pdf23989_pdf);
     if (!filePDFName.isEmpty()) {
        if (!this.createActivityFolder(context)) {
            return;
        }
        File fileInternalStorage = new File(context.getFilesDir(), filePDFName);
        if (!this.createProviderFile(context, filePDFName, fileInternalStorage)) {
             return;
         }
          // getUriForFile throws IllegalArgumentException unless this authority matches a declared
          // FileProvider whose paths cover the file.
          Uri uriForFile = FileProvider.getUriForFile(context, "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS", fileInternalStorage);
          // With at least one default viewer present the generic intent is used; otherwise the
          // fixed-package attempt is made directly.
          if (this.isMoreThanOnePDFReaderInstalled(context, uriForFile)) {
            this.openUsingGenericViewer(context, uriForFile);
             return;
         }
          this.openUsingAdobe(context, uriForFile);
     }
    }
}
