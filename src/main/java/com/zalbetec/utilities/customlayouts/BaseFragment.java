package com.zalbetec.utilities.customlayouts;

import androidx.fragment.app.Fragment;

/**
 * Common type of the pages of the participate pagers (ParticipateNavigationAdapter and
 * ResultsNavigationAdapter): the score, scorers and scorer order pages. The adapters keep their
 * pages in one array of this type and give each one its "PARENT" argument before it is attached;
 * the pages read it and talk to their host activity themselves.
 */
public abstract class BaseFragment extends Fragment {
}
