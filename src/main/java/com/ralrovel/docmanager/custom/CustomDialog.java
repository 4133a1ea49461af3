/*
 * A Dialog whose content comes from one layout filled in by the nested Builder. Builder collects
 * texts and listeners. create inflates the layout and hides each text view whose value is null; it
 * shows the case section only after setCaseContent. It also hides each button whose text is null,
 * and the whole button row when both are null. A button with no listener dismisses the dialog; a
 * button with a listener passes the dialog and the button code to it, and that listener must
 * dismiss the dialog itself.
 */
package com.ralrovel.docmanager.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrovel.docmanager.R;

/**
 * 通用对话框: 标题, 内容(或卷宗信息), 确定/取消按钮
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    // 点击外部不关闭
    public CustomDialog disableOutDismiss() {
        setCanceledOnTouchOutside(false);
        return this;
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String ah, beizhu, status, question;
        /**
         * Set only by setCaseContent; the case views are touched only when it is true.
         */
        private boolean hasCase;
        private String positiveButtonText, negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 卷宗信息: 案号, 备注, 状态, 提问
         */
        public Builder setCaseContent(String ah, String beizhu, String status, String question) {
            this.ah = ah;
            this.beizhu = beizhu;
            this.status = status;
            this.question = question;
            this.hasCase = true;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            dialog.setContentView(layout);
            setText(layout, R.id.tv_custom_title, title);
            setText(layout, R.id.tv_custom_message, message);
            if (hasCase) {
                layout.findViewById(R.id.ll_custom_case).setVisibility(View.VISIBLE);
                setText(layout, R.id.tv_custom_status, status);
                setText(layout, R.id.tv_custom_ah, ah);
                // A null or empty note hides the row; any other note is shown with the "备注："
                // prefix.
                setText(layout, R.id.tv_custom_beizhu, beizhu == null || beizhu.length() == 0 ? null : "备注：" + beizhu);
                setText(layout, R.id.tv_custom_question, question);
            }
            setButton(dialog, layout, R.id.btn_custom_positive, positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, layout, R.id.btn_custom_negative, negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            // With neither button set, the button row container is hidden as well.
            if (positiveButtonText == null && negativeButtonText == null) {
                layout.findViewById(R.id.ll_custom_buttons).setVisibility(View.GONE);
            }
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            return dialog;
        }

        // 空内容隐藏
        private void setText(View layout, int id, String text) {
            TextView tv = (TextView) layout.findViewById(id);
            tv.setText(text);
            // Only null hides the view; an empty string still shows it.
            tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }

        private void setButton(final CustomDialog dialog, View layout, int id, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            Button button = (Button) layout.findViewById(id);
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener the dialog stays open unless the listener dismisses it;
                    // without one the click only dismisses.
                    if (listener != null) {
                        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve
                        // both buttons.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
