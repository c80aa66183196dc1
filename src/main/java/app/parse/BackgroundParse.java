package app.parse;

import android.os.AsyncTask;

import app.account.Account;

/**
 * Runs a parse on a background task registered with the account, as UsageLoader does, then calls
 * done on the main thread.
 */
final class BackgroundParse {

    private BackgroundParse() {
    }

    static void run(Account account, final Runnable parse, final Runnable done) {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                parse.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                done.run();
            }
        };
        account.setStatsTask(task);

        task.execute();
    }
}
