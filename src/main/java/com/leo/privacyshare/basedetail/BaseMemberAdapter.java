/*
 * Shows base members in a RecyclerView through CommonAdapter's hooks: createMemberHolder inflates
 * a row and passes it the listener given to the constructor, and bindMember fills the avatar,
 * name, save count, owner badge and gender icon. A tap anywhere on a row reports the holder's
 * position to OnMemberClickListener.
 */
package com.leo.privacyshare.basedetail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.adapter.CommonAdapter;

import java.util.List;

/**
 * 基地成员适配器
 */
public final class BaseMemberAdapter
        extends CommonAdapter {

    private OnMemberClickListener clickListener;

    private AppSettings imageOptions;

    @Override
    protected void bindMember(RecyclerView.ViewHolder holder, Object item, int position) {
        // The list given to the constructor must hold BaseMemberBean objects, or this cast throws.
        BaseMemberBean member = (BaseMemberBean) item;
        MemberViewHolder memberHolder = (MemberViewHolder) holder;
        ImageLoader.getInstance().displayImage(member.avatar, memberHolder.userIcon, imageOptions);
        memberHolder.userName.setText(member.name);
        memberHolder.saveCount.setText(CountFormatter.format(member.nSave));
        //创建者的头像
        if (position == 0) {
            memberHolder.ownerIcon.setVisibility(View.VISIBLE);
        } else {
            memberHolder.ownerIcon.setVisibility(View.GONE);
        }
        //性别
        if (member.gender == 0) {
            memberHolder.genderIcon.setImageResource(R.drawable.female_icon);
        } else if (member.gender == 1) {
            memberHolder.genderIcon.setImageResource(R.drawable.male_icon);
        } else {
            memberHolder.genderIcon.setImageDrawable(null);
        }
    }

    public BaseMemberAdapter(List<BaseMemberBean> members, OnMemberClickListener listener) {
        super(members);
        this.clickListener = listener;
        imageOptions = AppUtil.createAvatarOptions();
    }

    @Override
    public RecyclerView.ViewHolder createMemberHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.base_member_item, parent, false);
        MemberViewHolder holder = new MemberViewHolder(itemView);
        // Each holder receives the listener when it is created, not when it is bound.
        holder.setClickListener(clickListener);
        return holder;
    }

    static final class MemberViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        CircleImageView userIcon;

        TextView userName;

        TextView saveCount;

        ImageView ownerIcon;

        ImageView genderIcon;

        private OnMemberClickListener clickListener;

        public MemberViewHolder(View view) {
            super(view);
            userIcon = (CircleImageView) view.findViewById(R.id.user_icon);
            ownerIcon = (ImageView) view.findViewById(R.id.base_owner_icon);
            userName = (TextView) view.findViewById(R.id.user_name);
            saveCount = (TextView) view.findViewById(R.id.save_count);
            genderIcon = (ImageView) view.findViewById(R.id.gender);
            // The whole row is the click target.
            view.setOnClickListener(this);
        }

        public final void setClickListener(
                OnMemberClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Taps are dropped while no listener is set.
                clickListener.onItemClick(v, getPosition());
            }
        }
    }

    public interface OnMemberClickListener {

        void onItemClick(View v, int position);
    }
}
