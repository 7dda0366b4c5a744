/*
 * Lists the pack files of one MapDetails as rows, each with a button that either downloads the
 * pack or opens it. Whether a pack is saved is kept in default SharedPreferences under
 * "<id>_<pack>_saved" = 1, and binding also checks that the file still exists. A download runs in
 * DownloadFileFromURL: onPreExecute creates the folder, doInBackground reads the whole body into
 * memory and then writes it under filedir, and onPostExecute switches the row to the open state or
 * shows an error. The context must be a DetailActivity, which is used to start intents, show the
 * ad and request permissions.
 */
package app.mods.mine.weapons.adapter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.activity.DetailActivity;
import app.mods.mine.weapons.model.MapDetails;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {
    Context mContext;
    MapDetails map;

    /**
     * Static, so every instance, the task and the click listeners share it, and each constructor
     * overwrites it with <external storage>/<package name>/maps.
     */
    public static String filedir;
    DetailActivity detailActivity;

    public DownloadsAdapter(Context context, MapDetails map) {
        mContext = context;
        this.map = map;

        filedir = Environment.getExternalStorageDirectory().toString() + "/" + mContext.getPackageName() + "/maps";
        // Throws ClassCastException unless the context is a DetailActivity.
        detailActivity = (DetailActivity) mContext;
    }

    @Override
    public DownloadsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadsAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.download_item, parent, false));
    }

    /**
     * Resolves a pack name under filedir and rejects any name whose canonical path is not strictly
     * inside it. For example, "../x.mcpack" resolves to the parent of maps and fails the prefix
     * test. An empty name resolves to filedir itself, which equals base and lacks the trailing
     * separator, so it is rejected too.
     */
    private File packFile(String name) throws IOException {
        File file = new File(filedir + "/" + name);
        String base = new File(filedir).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Invalid pack name: " + name);
        }
        return file;
    }

    /**
     * Strips a query, takes the text after the last dot, cuts it at the first '%' or '/', and
     * lowercases it. For example, "gun.MCPACK?v=2" becomes "gun.MCPACK", then "MCPACK", then
     * "mcpack". A name with no dot returns null.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }


    @Override
    public void onBindViewHolder(final DownloadsAdapter.ViewHolder holder, final int position) {
        holder.tvFileName.setText(map.getPackName()[position]);
        SharedPreferences sharedPreferencesSaved = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The flag is 1 only after a successful download; if the file has since disappeared, the
        // flag is reset to 0 and the row shows the download state again.
        if (sharedPreferencesSaved.getInt(map.getId() + "_" + map.getPackName()[position] + "_saved", 0) == 1) {
            if (!new File(filedir + "/" + map.getPackName()[position]).exists()) {
                SharedPreferences.Editor editor = sharedPreferencesSaved.edit();
                editor.putInt(map.getId() + "_" + map.getPackName()[position] + "_saved", 0).apply();
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_download));
                holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.download_white));
                holder.tvDownload.setText(R.string.download);
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so the URL uses the pack that the
                        // holder shows now, in the form base + map id + "/" + pack name.
                        new DownloadFileFromURL(holder).execute("http://files.example/ftp/addons/" + map.getId() + "/" + map.getPackName()[holder.getAdapterPosition()]);
                    }
                });
            } else {
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_install));
                holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.install_small_icon));
                holder.tvDownload.setText(R.string.btn_install_text);

                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent newIntent;
                        PackageManager packageManager = mContext.getPackageManager();
                        try {
                            // Throws NameNotFoundException when that package is not installed,
                            // which skips the intent and shows the toast below.
                            packageManager.getPackageInfo("com.mojang.minecraftpe", PackageManager.GET_ACTIVITIES);
                            // getUriForFile builds a content URI through the FileProvider with
                            // this authority; FLAG_GRANT_READ_URI_PERMISSION below lets the
                            // receiving app read it.
                            Uri fileUri = FileProvider.getUriForFile(mContext, "app.mods.mine.weapons.provider", new File(filedir + "/" + map.getPackName()[holder.getAdapterPosition()]));
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            newIntent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type comes from the pack name's extension as parsed by
                            // fileExt.
                            String mimeType = myMime.getMimeTypeFromExtension(fileExt(map.getPackName()[holder.getAdapterPosition()]));
                            newIntent.setDataAndType(fileUri, mimeType);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                detailActivity.startActivity(newIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(mContext, "Please install Minecraft!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else

        {
            // This is the same download state as the reset branch above, used when no saved flag
            // exists.
            holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_download));
            holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.download_white));
            holder.tvDownload.setText(R.string.download);
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DownloadFileFromURL(holder).execute("http://files.example/ftp/addons/" + map.getId() + "/" + map.getPackName()[holder.getAdapterPosition()]);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row per pack name.
        return map.getPackName().length;
    }

    /**
     * An inner class that holds the adapter, its context and a holder, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        ViewHolder holder;
        /**
         * Set to true only after the file has been written and closed; onPostExecute reads it
         * instead of the task result.
         */
        boolean isDownloaded = false;
        File f;
        /**
         * 0 means a network or other I/O failure, and 1 means the pack file could not be created;
         * it stays 0 when no catch sets it.
         */
        int errorType;
        // Taken at the click: the holder may show another pack, or none, by the time the data is saved.
        String packName;

        DownloadFileFromURL(ViewHolder holder) {
            this.holder = holder;
            // getAdapterPosition must be a valid index here, which holds because the task is built
            // inside the row's click listener.
            packName = map.getPackName()[holder.getAdapterPosition()];
        }

        /**
         * Before starting background thread
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and creates filedir and any missing parents before the
            // background write.
            f = new File(filedir);
            if (!f.exists()) {
                f.mkdirs();
            }
            holder.tvDownload.setText(R.string.btn_downloading_text);
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */

        @Override
        protected String doInBackground(String... f_url) {

            byte[] buffer = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // The length comes from this connection's header; the body is read through
                // url.openStream() below.
                int contentLength = conection.getContentLength();
                DataInputStream stream = new DataInputStream(url.openStream());

                try {
                    // getContentLength returns -1 when the length is unknown.
                    if (contentLength < 0) {
                        // No length header (chunked): read to the end of the stream.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        for (int n; (n = stream.read(chunk)) != -1; ) {
                            bytes.write(chunk, 0, n);
                        }
                        buffer = bytes.toByteArray();
                    } else {
                        buffer = new byte[contentLength];
                        // readFully throws EOFException, an IOException, if the stream ends before
                        // contentLength bytes arrive, so a short body leads to errorType 0.
                        stream.readFully(buffer);
                    }
                } finally {
                    stream.close();
                }

                // The file is opened only after the whole body is in memory, so a failed read
                // creates no file. A name rejected by packFile throws a plain IOException and
                // takes errorType 0.
                DataOutputStream fos = new DataOutputStream(new FileOutputStream(packFile(packName)));
                try {
                    fos.write(buffer);
                    fos.flush();
                } finally {
                    fos.close();
                }
                isDownloaded = true;
            } catch (FileNotFoundException e) {
                Log.e("Error: ", e.getMessage());
                // The server's not-found is a download error; only the pack file's is the storage's.
                errorType = buffer == null ? 0 : 1;
            } catch (MalformedURLException e) {
                // This leaves errorType at 0 and isDownloaded false, so the row shows the
                // connectivity message.
                e.printStackTrace();
            } catch (IOException e) {
                errorType = 0;
                e.printStackTrace();
            }

            // The result is ignored; onPostExecute works from isDownloaded and errorType.
            return null;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            if (isDownloaded) {
                // файл загружен успешно
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_install));
                holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.install_small_icon));
                holder.tvDownload.setText(R.string.btn_install_text);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                // This per-pack flag is what onBindViewHolder checks when the row is bound again.
                editor.putInt(map.getId() + "_" + packName + "_saved", 1).apply();
                // Also marks the map itself under "<id>_saved".
                editor.putInt(map.getId() + "_saved", 1).apply();

                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent newIntent;
                        PackageManager packageManager = mContext.getPackageManager();
                        try {
                            packageManager.getPackageInfo("com.mojang.minecraftpe", PackageManager.GET_ACTIVITIES);
                            // This open path matches the one in onBindViewHolder, but it starts
                            // the activity through mContext, which is the same DetailActivity
                            // object.
                            Uri fileUri = FileProvider.getUriForFile(mContext, "app.mods.mine.weapons.provider", new File(DownloadsAdapter.filedir + "/" + map.getPackName()[holder.getAdapterPosition()]));
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            newIntent = new Intent(Intent.ACTION_VIEW);
                            String mimeType = myMime.getMimeTypeFromExtension(fileExt(map.getPackName()[holder.getAdapterPosition()]));
                            newIntent.setDataAndType(fileUri, mimeType);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                mContext.startActivity(newIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(mContext, "Please install Minecraft!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // A rewarded ad is shown only after a successful download.
                detailActivity.showRewardedVideoAd();

            } else {
                // файл загружен не полностью
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_download));
                holder.ivDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.download_white));
                holder.tvDownload.setText(R.string.download);

                // errorType 1 means the file could not be created, so the storage-access message
                // is shown.
                if (errorType == 1) {
                    Toast.makeText(mContext, "Для скачивания необходим доступ к памяти телефона", Toast.LENGTH_SHORT).show();
                    // Requests both permissions if either is missing; Activity.requestPermissions
                    // exists only from API 23, and the answer arrives in the activity's callback
                    // with request code 0.
                    if ((ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) ||
                            (ContextCompat.checkSelfPermission(mContext, READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            detailActivity.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},0);
                        }
                    }
                } else {
                    // All other failures, including errorType 0, show the connectivity message.
                    Toast.makeText(mContext, "Проверьте подключение к интернету", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Caches the views of download_item so binding and the task can change the button background,
     * icon and label.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout btnDownload;
        TextView tvDownload;
        ImageView ivDownload;
        TextView tvFileName;

        ViewHolder(View itemView) {
            super(itemView);
            btnDownload = itemView.findViewById(R.id.btnDownload);
            tvDownload = itemView.findViewById(R.id.tvDownload);
            ivDownload = itemView.findViewById(R.id.ivDownload);
            tvFileName = itemView.findViewById(R.id.tvFileName);
        }
    }
}
