package com.valteza.fzdianda.fragment;

import android.os.Bundle;


import okhttp3.ResponseBody;
import rx.Observable;

/**
 * Holds the exercise report screen.
 */
public class MyExerciseDetailFragment {

    /**
     * The report of one exercise of the current user, as HTML from the server, under the
     * activity's title bar.
     */
    public static class ExamReportFragment extends MyExamDetailFragment {
        private static final String VIEW_TYPE = "viewType";

        public static Bundle getBundle(int viewType, int scopeId, int id) {
            Bundle bundle = MyExamDetailFragment.getBundle(scopeId, id);
            bundle.putInt(VIEW_TYPE, viewType);
            return bundle;
        }

        @Override
        boolean hasTitleBar() {
            return false;
        }

        @Override
        Observable<ResponseBody> loadPage(Bundle args, int userId) {
            return service.myExerciseView(args.getInt(VIEW_TYPE), args.getInt(SCOPE_ID), args.getInt(ID), userId);
        }
    }
}
