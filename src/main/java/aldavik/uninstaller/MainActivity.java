/*
 * Lists the installed apps by label and package name and lets the user remove a chosen one in one
 * of five ways. onCreate wires the list's click handler, shows a loading message and schedules the
 * list build, which fills the shared items list, sorts it, binds it and swaps the message for the
 * list. Clicking a row opens a dialog whose choice either launches a system uninstall screen
 * through an intent or runs a shell command on a worker thread. After a command the worker thread
 * toasts the result and reloads the list.
 */
package aldavik.uninstaller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActionBarActivity {

    SimpleAdapter adapter;
    /**
     * Each map holds "title" (the app label) and "data" (the package name); the list is replaced
     * on each reload rather than cleared, and the click handler reads it by row position.
     */
    ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The listener is attached before any rows exist because it looks up items only when a row
        // is clicked.
        setupListClickHandler();

        switchToMessageView("Loading apps...");
        populateAppList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    void redrawContent() {
        findViewById(android.R.id.content).invalidate();
    }

    /**
     * rlList and rlMessage share the screen, so one is hidden whenever the other is shown.
     */
    void switchToMessageView(String message) {
        findViewById(R.id.rlList).setVisibility(View.INVISIBLE);

        ((TextView)findViewById(R.id.txMessage)).setText(message);
        findViewById(R.id.rlMessage).setVisibility(View.VISIBLE);

        redrawContent();
    }

    void switchToListView() {
        findViewById(R.id.rlMessage).setVisibility(View.INVISIBLE);
        findViewById(R.id.rlList).setVisibility(View.VISIBLE);

        redrawContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refresh is handled; any other menu id falls through and is still reported as
        // consumed.
        switch (item.getItemId()) {
            case R.id.mnuRefresh:
                switchToMessageView("Loading apps...");
                populateAppList();

                break;
        }
        return true;
    }

    void setupListClickHandler() {
        ListView appList = (ListView)findViewById(R.id.appList);

        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                // The row position indexes items directly because the adapter was built from this
                // same sorted list.
                final String title = items.get(position).get("title");
                final String packagename = items.get(position).get("data");

                builder.setTitle(title);
                // The chosen index selects the case below; "Cancel" is index 5, which has no case,
                // so picking it only closes the dialog.
                builder.setItems(new String[]{"Intent UNINSTALL_PACKAGE","Intent DELETE","pm uninstall","pm uninstall (ROOT)","Remove files (ROOT)","Cancel"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Uninstall_PMRequest(packagename);
                                break;
                            case 1:
                                Uninstall_PMImmediate(packagename);
                                break;
                            case 2:
                                Uninstall_PMCLI(packagename);
                                break;
                            case 3:
                                Uninstall_PMCLI_root(packagename);
                                break;
                            case 4:
                                Uninstall_DeleteFiles(packagename);
                                break;
                        }
                    }
                });

                builder.create().show();
            }
        });
    }

    void populateAppList() {
        // Delay so the "Loading apps..." message gets drawn before the list is built
        findViewById(android.R.id.content).postDelayed(new Runnable()  {
            public void run() {
                populateAppList__Real();
            }
        }, 100);
    }

    /**
     * Runs on the UI thread through the posted Runnable, so it can touch the views it rebinds.
     */
    void populateAppList__Real() {
        ListView appList = (ListView) findViewById(R.id.appList);

        PackageManager pm = getPackageManager();

        items = new ArrayList<Map<String, String>>();
        // Each installed application becomes one map, keyed by its loaded label and package name.
        for (final ApplicationInfo appinfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("title", appinfo.loadLabel(pm).toString());
            item.put("data", appinfo.packageName);
            items.add(item);
        }

        // Orders by label ignoring case, then by package name: "Camera" and "camera" tie, so
        // "com.a.cam" sorts before "com.b.cam".
        Collections.sort(items, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                int c1 = o1.get("title").compareToIgnoreCase(o2.get("title"));
                if (c1 == 0) c1 = o1.get("data").compareToIgnoreCase(o2.get("data"));
                return c1;
            }
        });

        // simple_list_item_2 gives two text lines per row, with the label in text1 and the package
        // name in text2.
        adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2, new String[]{"title", "data"}, new int[]{android.R.id.text1, android.R.id.text2});
        appList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        switchToListView();
    }

    public void Uninstall_PMRequest(final String packagename) {
        makeToast("UNINSTALL_PACKAGE for " + packagename);
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        // The "package:" URI names the app the system uninstall screen should act on.
        intent.setData(Uri.parse("package:" + packagename));
        startActivity(intent);
    }

    public void Uninstall_PMImmediate(final String packagename) {
        makeToast("ACTION_DELETE for " + packagename);
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packagename));
        startActivity(intent);
    }

    public void Uninstall_PMCLI(final String packagename) {
        // For com.example.app the command run is pm uninstall 'com.example.app'.
        runCommand("pm uninstall " + escapeshellarg(packagename) );
    }

    public void Uninstall_PMCLI_root(final String packagename) {
        runCommandAsRoot("pm uninstall " + escapeshellarg(packagename) );
    }

    public void Uninstall_DeleteFiles(final String packagename) {
        // The -* sits outside the quotes so the shell still expands it, matching any install
        // directory named after the package and a dash, but not another package that only starts
        // with this name. The ; separators let the second rm and the sync run even if the first rm
        // fails.
        runCommandAsRoot("rm -r /data/app/" + escapeshellarg(packagename) + "-*/ ; rm -r /data/data/" + escapeshellarg(packagename) + "/ ; sync");
        // This toast shows as soon as the worker thread starts, before the root command has
        // finished.
        makeToast("Reboot is recommended.");
    }


    public void runCommand(final String shellcmd) {

        // The message stays up until the worker thread reloads the list when the command ends.
        switchToMessageView("Running command, please wait...");

        // The command is waited for on its own thread, so the UI thread is free to draw the message
        new Thread(new Runnable() {
            public void run() {
                Process process;
                try {
                    // Run through a shell so that the quoting from escapeshellarg is honoured
                    process = Runtime.getRuntime().exec(new String[]{"sh", "-c", shellcmd});
                    // Only the worker thread blocks here, and exitValue below is read after the
                    // process has ended.
                    process.waitFor();
                } catch (IOException e) {
                    makeToast("IOException running command");
                    return;
                } catch (InterruptedException e) {
                    makeToast("InterruptedException running command");
                    return;
                }

                // Zero means the command succeeded; any other value is shown to the user as the
                // error number.
                final int exitcode = process.exitValue();
                if (exitcode == 0) {
                    makeToast("Command succeeded.");
                } else {
                    makeToast("Command failed (error " + exitcode + ")");
                }

                // populateAppList posts its work to a view, so the list is rebuilt on the UI
                // thread even though this call comes from the worker thread.
                populateAppList();
            }
        }).start();
    }

    /**
     * Opens one su shell and writes each string to it as a separate command line, so all of them
     * run with root rights in that single shell.
     */
    public void runCommandAsRoot(final String... strings) {
        switchToMessageView("Running command, please wait...");
        new Thread(new Runnable() {
            public void run() {
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec("su");
                    DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());

                    for (final String s : strings) {
                        // Each line is flushed at once so the shell receives it without waiting
                        // for the stream to close.
                        outputStream.writeBytes(s + "\n");
                        outputStream.flush();
                    }

                    // Without exit the shell would keep waiting for more input and waitFor would
                    // never return.
                    outputStream.writeBytes("exit\n");
                    outputStream.flush();

                    process.waitFor();
                    outputStream.close();
                } catch (IOException e) {
                    // The process is null only if starting su itself failed, so there is nothing
                    // to destroy then.
                    if (process != null) process.destroy();
                    makeToast("IOException running command");
                    populateAppList();
                    return;
                } catch (InterruptedException e) {
                    process.destroy();
                    makeToast("InterruptedException running command");
                    // The list is reloaded on failure too, so the message view does not stay up.
                    populateAppList();
                    return;
                }

                // The shell exits with the status of its last command, so for the file removal
                // this is the status of sync.
                final int exitcode = process.exitValue();
                if (exitcode == 0) {
                    makeToast("Command succeeded.");
                } else {
                    makeToast("Command failed (error " + exitcode + ")");
                }

                populateAppList();
            }
        }).start();
    }

    // Wraps the argument in single quotes for safe use in a shell command line
    public static String escapeshellarg(final String arg) {
        // A single quote cannot appear inside single quotes, so each one closes the quoting, adds
        // a double-quoted quote and reopens: it's becomes 'it'"'"'s'.
        return "'" + arg.replace("'", "'\"'\"'") + "'";
    }

    public void makeToast(final String message) {
        // Commands report from their own thread, and a toast is shown from the UI thread only
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
