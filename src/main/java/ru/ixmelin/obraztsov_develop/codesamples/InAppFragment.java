/*
 * Lists in-app products from WorkLib's in-app object in a RecyclerView. Each row shows title,
 * description, price and a switch for purchase state. The list is fetched once in onCreateView.
 * updateUI only rebinds existing rows, so it refreshes purchase state and prices for those items.
 * Tapping a row or its switch starts a purchase unless the product is already bought.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.ProductInfo;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class InAppFragment extends Fragment {

    private RecyclerView mInAppView;
    private InAppAdapter mAdapter;

    /**
     * Fetched in onCreateView; the adapter takes item count and positions from it.
     */
    private List<ProductInfo> mProducts;

    public static InAppFragment newInstance() {
        return new InAppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app, container,false);

        mProducts = WorkLib.getInApp().getProductList();

        mAdapter = new InAppAdapter();

        mInAppView = (RecyclerView) view.findViewById(R.id.in_app_recycler_view);
        mInAppView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mInAppView.setAdapter(mAdapter);

        return view;
    }

    /**
     * mAdapter is created in onCreateView, so this relies on the view having been created.
     */
    public void updateUI() {
        mAdapter.updateInApp();
    }

    private class InAppHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitleTextView;
        private TextView mDetailTextView;
        private TextView mPriceTextView;
        private Switch mSwitch;

        private ProductInfo mProductInfo;


        public InAppHolder(View itemView) {
            super(itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.in_app_title_text_view);
            mDetailTextView = (TextView) itemView.findViewById(R.id.in_app_detail_text_view);
            mPriceTextView = (TextView) itemView.findViewById(R.id.in_app_price_text_view);
            mSwitch = (Switch) itemView.findViewById(R.id.in_app_switch);

            // The switch and the whole row send their clicks to the same onClick.
            mSwitch.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        public void bindProduct(ProductInfo productInfo) {
            mProductInfo = productInfo;
            mTitleTextView.setText(productInfo.title);
            mDetailTextView.setText(productInfo.description);
            mPriceTextView.setText(productInfo.getPrice());
            boolean isBought = productInfo.isBought();
            mSwitch.setChecked(isBought);
        }

        @Override
        public void onClick(View view) {
            // Tapping the switch toggles it visually first, so it is reset to the real purchase
            // state; it changes only when the row is rebound with new data.
            mSwitch.setChecked(mProductInfo.isBought());
            if(mProductInfo.isBought()) {
                return;
            }
            // Hands the product to the in-app object to start the purchase.
            WorkLib.getInApp().buyProduct(mProductInfo);
        }
    }

    private class InAppAdapter extends RecyclerView.Adapter<InAppHolder> {

        public InAppAdapter() {

        }

        @Override
        public InAppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_in_app,parent,false);
            return new InAppHolder(view);
        }

        @Override
        public void onBindViewHolder(InAppHolder holder, int position) {
            // The adapter position indexes straight into mProducts.
            ProductInfo productInfo = mProducts.get(position);
            holder.bindProduct(productInfo);
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }

        public void updateInApp() {
            // Rebinds every row in place, e.g. three products gives positions 0 to 2.
            notifyItemRangeChanged(0,mProducts.size());
        }
    }
}
