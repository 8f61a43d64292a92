/*
 * Hosts a header with a user widget and popup menu above a container in which child fragments are
 * stacked and shown one at a time. Populate adds every child to the container, hidden, in one
 * transaction and records the list. SwapFragment then hides every recorded child except the
 * requested one and shows it. Populate must run before SwapFragment, and both need the fragment
 * attached so that the child fragment manager is usable; menu selections are forwarded by item id
 * to an optional listener.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class LogoFragment extends Fragment
{
	private ArrayList<Fragment> _frags;
	private View _userWidget;
    private TextView _userNameDisplay;
    private IMenuClickedListener _menuClickedListener;

    public LogoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logo, container, false);

        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(view.getContext(), view);
                menu.inflate(R.menu.appmenu);
                menu.setOnMenuItemClickListener(_appMenu_onClickItem);
                menu.show();
            }
        };

        _userWidget = view.findViewById(R.id.logo_wgt_user);
        _userNameDisplay = view.findViewById(R.id.logo_text_user);

        // Starts with the user widget hidden, since SetUsername(null) sets it to GONE.
        SetUsername(null);
        _userWidget.setOnClickListener(menuListener);

        return view;
    }

	public void Populate(Fragment... frags)
	{
		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		for (Fragment f : frags) {
			trans.add(GetContainerId(), f);
			trans.hide(f);
		}
		trans.commit();

        // Copied into a new list, so later changes to the caller's array do not affect which
        // children SwapFragment hides.
        _frags = new ArrayList<>(Arrays.asList(frags));
	}

	public void SwapFragment(Fragment frag)
	{
		// Do nothing if already visible.
		if (frag.isVisible()) {
			return;
		}

		FragmentTransaction trans = getChildFragmentManager().beginTransaction();

		// Hiding all the others in the same transaction as the show means only one child is
		// visible after commit.
		for (Fragment f : _frags) {
			if (f != frag) {
				trans.hide(f);
			}
		}
		trans.show(frag);
		trans.commit();
	}

    public void SetUsername(String value) {
        // Null hides the widget, and any non-null name, including an empty one, shows it.
        _userWidget.setVisibility(value == null ? View.GONE : View.VISIBLE);
        _userNameDisplay.setText(value);
    }

    public int GetContainerId() {
        return R.id.logo_stack;
    }

    public void SetMenuClickedListener(IMenuClickedListener value) {
        _menuClickedListener = value;
    }


    private PopupMenu.OnMenuItemClickListener _appMenu_onClickItem = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (_menuClickedListener != null) {
                _menuClickedListener.onMenuClicked(menuItem.getItemId());
            }
            // Returning false reports the item as not consumed.
            return false;
        }
    };

    public interface IMenuClickedListener {
        void onMenuClicked(int viewId);
    }
}
