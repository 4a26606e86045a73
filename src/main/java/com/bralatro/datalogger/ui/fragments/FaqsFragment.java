package com.bralatro.datalogger.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.dummy.DummyContentFaqs;

import java.util.List;

/**
 * Lists the FAQ questions from the faqs_list_* arrays. Tapping a question shows or hides its
 * answer below it.
 */
public class FaqsFragment extends ListFragment {

    public static final String EXTRA_TITLE_STRING = "title_string";

    private List<DummyContentFaqs.DummyItemFaqs> mFaqs;
    private FaqsListAdapter mListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_phone, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView tvTitle = getActivity().findViewById(R.id.header_title_label);
        tvTitle.setText(getArguments().getString(EXTRA_TITLE_STRING));
        tvTitle.setVisibility(View.VISIBLE);

        ImageButton btnBack = getActivity().findViewById(R.id.header_btn_back);
        btnBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.INVISIBLE);

        mFaqs = new DummyContentFaqs(getActivity()).getITEMS();
        mListAdapter = new FaqsListAdapter(getActivity());
        setListAdapter(mListAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DummyContentFaqs.DummyItemFaqs item = mFaqs.get(position);
        item.setVisible(!item.getVisible());
        mListAdapter.notifyDataSetChanged();
    }

    public void goBack() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    private class FaqsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FaqsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mFaqs.size();
        }

        public Object getItem(int position) {
            return mFaqs.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = mInflater.inflate(R.layout.app_info_list_item, null);
            }
            DummyContentFaqs.DummyItemFaqs item = mFaqs.get(position);

            TextView header = (TextView) itemView.findViewById(android.R.id.text1);
            header.setText(item.getHeader());
            header.setTypeface(CommonResources.getBoldFont());

            TextView content = (TextView) itemView.findViewById(android.R.id.text2);
            content.setText(item.getContent());
            content.setTypeface(CommonResources.getNormalFont());
            content.setVisibility(item.getVisible() ? View.VISIBLE : View.GONE);

            return itemView;
        }
    }
}
