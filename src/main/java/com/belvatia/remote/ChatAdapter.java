/*
 * Shows a list of ChatItem entries in a RecyclerView, picking one of six row layouts from each
 * item's Type and binding that item's fields into the matching holder. The adapter keeps the
 * caller's list rather than a copy, so the caller must notify it after any change. Approvals,
 * answers, copies and cancellations go out through the Actions callbacks, and a changed item shows
 * only once its row is bound again. Event rows are the only place the adapter changes an item
 * itself: a tap flips its expanded flag and rebinds that position.
 */
package com.belvatia.remote;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Date;
import java.util.List;

public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks that carry row gestures out of the adapter; every card argument is the ChatItem
     * instance held in the list, not a copy.
     */
    public interface Actions {
        void onApprove(ChatItem card, boolean approved);

        void onAnswer(ChatItem card, String answer);

        void onCopy(String text);

        void onCancelQuestion(ChatItem card);
    }

    private final List<ChatItem> items;
    private final Actions actions;

    /**
     * The list is stored by reference, so later changes to it show through. Stable ids work
     * because every ChatItem takes a fresh id from a counter when it is built.
     */
    public ChatAdapter(List<ChatItem> items, Actions actions) {
        this.items = items;
        this.actions = actions;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    /**
     * The view type is the ordinal of ChatItem.Type, which onCreateViewHolder turns back into a
     * Type with Type.values(), so both sides agree even if the enum is reordered.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ChatItem.Type type = ChatItem.Type.values()[viewType];
        // EVENT, and any type not listed here, falls through to the event layout.
        switch (type) {
            case USER:
                return new UserHolder(inflater.inflate(R.layout.item_user, parent, false));
            case ASSISTANT:
                return new AssistantHolder(inflater.inflate(R.layout.item_assistant, parent, false));
            case QUESTION:
                return new QuestionHolder(inflater.inflate(R.layout.item_question, parent, false));
            case APPROVAL:
                return new ApprovalHolder(inflater.inflate(R.layout.item_approval, parent, false));
            case TYPING:
                return new TypingHolder(inflater.inflate(R.layout.item_typing, parent, false));
            case EVENT:
            default:
                return new EventHolder(inflater.inflate(R.layout.item_event, parent, false));
        }
    }

    /**
     * The holder's class, not item.type, picks the binding; the two match because
     * onCreateViewHolder built the holder from that same type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatItem item = items.get(position);
        if (holder instanceof UserHolder) {
            UserHolder h = (UserHolder) holder;
            h.text.setText(item.text);
            h.time.setText(time(h.itemView, item.createdAt));
        } else if (holder instanceof AssistantHolder) {
            bindAssistant((AssistantHolder) holder, item);
        } else if (holder instanceof EventHolder) {
            bindEvent((EventHolder) holder, item);
        } else if (holder instanceof QuestionHolder) {
            bindQuestion((QuestionHolder) holder, item);
        } else if (holder instanceof ApprovalHolder) {
            bindApproval((ApprovalHolder) holder, item);
        } else if (holder instanceof TypingHolder) {
            ((TypingHolder) holder).text.setText(item.title);
        }
    }

    private void bindAssistant(AssistantHolder h, ChatItem item) {
        h.model.setText(item.model);
        h.time.setText(time(h.itemView, item.createdAt));
        // item.text is a StringBuilder, so toString takes its content at bind time; text appended
        // later shows only after this row is bound again. The copy callback is handed to the
        // renderer as well.
        MarkdownRenderer.render(h.content, item.text.toString(), actions::onCopy);
        // The lambda reads item.text when clicked, so it copies the text as it is at click time,
        // not as it was at bind time.
        h.copy.setOnClickListener(v -> actions.onCopy(item.text.toString()));
    }

    private void bindEvent(EventHolder h, ChatItem item) {
        h.icon.setText(item.icon);
        h.title.setText(item.title);
        // ERROR and OK each get their own color, and NORMAL falls back to nb_on_surface.
        int color = item.tone == ChatItem.Tone.ERROR
                ? R.color.nb_error
                : item.tone == ChatItem.Tone.OK
                ? R.color.nb_ok
                : R.color.nb_on_surface;
        h.title.setTextColor(ContextCompat.getColor(h.itemView.getContext(), color));

        h.progress.setVisibility(item.running ? View.VISIBLE : View.GONE);

        // An event with an empty detail shows no chevron and ignores taps; otherwise ▾ marks an
        // open row and ▸ a closed one.
        boolean expandable = !item.detail.isEmpty();
        h.chevron.setText(expandable ? (item.expanded ? "▾" : "▸") : "");
        h.detail.setText(item.detail);
        h.detailScroll.setVisibility(expandable && item.expanded ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind because a recycled holder may have shown another
        // item; the lambda captures this bind's item and expandable.
        h.row.setOnClickListener(v -> {
            if (!expandable) return;
            // The flag lives on the shared item, so the open state survives recycling;
            // notifyItemChanged rebinds the row, which shows or hides detailScroll.
            item.expanded = !item.expanded;
            int position = h.getBindingAdapterPosition();
            // Skips the refresh when the holder is no longer bound to a position, for example
            // after its item was removed.
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position);
            }
        });
    }

    private void bindQuestion(QuestionHolder h, ChatItem item) {
        h.text.setText(item.text);
        if (item.reason.isEmpty()) {
            h.reason.setVisibility(View.GONE);
        } else {
            h.reason.setVisibility(View.VISIBLE);
            h.reason.setText(h.itemView.getContext().getString(R.string.question_reason, item.reason));
        }

        // Chips are rebuilt on each bind, since a recycled holder may still hold another
        // question's chips.
        h.options.removeAllViews();
        for (String option : item.options) {
            Chip chip = new Chip(h.itemView.getContext());
            chip.setText(option);
            // A resolved question keeps its chips visible but disabled, while its answer row is
            // hidden below.
            chip.setEnabled(!item.resolved);
            chip.setOnClickListener(v -> {
                // An option asking for free input does not answer; its text becomes the input's
                // hint and focus moves there, so the reply is sent later through submit.
                if (asksForInput(option)) {
                    h.input.setHint(option);
                    h.input.requestFocus();
                } else {
                    actions.onAnswer(item, option);
                }
            });
            h.options.addView(chip);
        }

        h.answerRow.setVisibility(item.resolved ? View.GONE : View.VISIBLE);
        h.status.setVisibility(item.status.isEmpty() ? View.GONE : View.VISIBLE);
        h.status.setText(item.status);
        h.answer.setOnClickListener(v -> submit(h, item));
        // Both Done and Send submit, and returning true marks the action as handled; any other
        // action returns false and is left to the default handling.
        h.input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                submit(h, item);
                return true;
            }
            return false;
        });
        h.stop.setOnClickListener(v -> actions.onCancelQuestion(item));
    }

    /**
     * Blank or whitespace-only input is ignored; "  yes " is sent as "yes". The field is cleared
     * before the callback runs.
     */
    private void submit(QuestionHolder h, ChatItem item) {
        String answer = h.input.getText().toString().trim();
        if (!answer.isEmpty()) {
            h.input.setText("");
            actions.onAnswer(item, answer);
        }
    }

    /**
     * Approve and reject both call onApprove, differing only in the flag; the buttons disappear
     * only when a later bind sees item.resolved set.
     */
    private void bindApproval(ApprovalHolder h, ChatItem item) {
        h.title.setText(item.title);
        h.details.setText(item.detail);
        h.buttons.setVisibility(item.resolved ? View.GONE : View.VISIBLE);
        h.status.setVisibility(item.status.isEmpty() ? View.GONE : View.VISIBLE);
        h.status.setText(item.status);
        h.approve.setOnClickListener(v -> actions.onApprove(item, true));
        h.reject.setOnClickListener(v -> actions.onApprove(item, false));
    }

    // Options asking for a path or a precise value focus the text input instead of answering directly.
    private static boolean asksForInput(String option) {
        // Uses the default locale and matches substrings, so "Other path…" becomes "other path…",
        // contains "path", and returns true.
        String lower = option.toLowerCase();
        return lower.contains("chemin") || lower.contains("path") || lower.contains("précise");
    }

    /**
     * Formats the time of day only, following the device's 12- or 24-hour setting.
     */
    private static String time(View view, long millis) {
        return DateFormat.getTimeFormat(view.getContext()).format(new Date(millis));
    }

    static final class UserHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        UserHolder(@NonNull View view) {
            super(view);
            text = view.findViewById(R.id.text);
            time = view.findViewById(R.id.time);
        }
    }

    static final class AssistantHolder extends RecyclerView.ViewHolder {
        final TextView model;
        final TextView time;
        final LinearLayout content;
        final View copy;

        AssistantHolder(@NonNull View view) {
            super(view);
            model = view.findViewById(R.id.model);
            time = view.findViewById(R.id.time);
            content = view.findViewById(R.id.content);
            copy = view.findViewById(R.id.copyButton);
        }
    }

    /**
     * row is the tap target for expanding, detailScroll is what gets shown or hidden, and detail
     * is the text inside it.
     */
    static final class EventHolder extends RecyclerView.ViewHolder {
        final View row;
        final TextView icon;
        final TextView title;
        final ProgressBar progress;
        final TextView chevron;
        final View detailScroll;
        final TextView detail;

        EventHolder(@NonNull View view) {
            super(view);
            row = view.findViewById(R.id.row);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            progress = view.findViewById(R.id.progress);
            chevron = view.findViewById(R.id.chevron);
            detailScroll = view.findViewById(R.id.detailScroll);
            detail = view.findViewById(R.id.detail);
        }
    }

    static final class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView reason;
        final ChipGroup options;
        final View answerRow;
        final EditText input;
        final MaterialButton answer;
        final MaterialButton stop;
        final TextView status;

        QuestionHolder(@NonNull View view) {
            super(view);
            text = view.findViewById(R.id.questionText);
            reason = view.findViewById(R.id.questionReason);
            options = view.findViewById(R.id.optionGroup);
            answerRow = view.findViewById(R.id.answerRow);
            input = view.findViewById(R.id.answerInput);
            answer = view.findViewById(R.id.answerButton);
            stop = view.findViewById(R.id.stopButton);
            status = view.findViewById(R.id.questionStatus);
        }
    }

    static final class ApprovalHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView details;
        final View buttons;
        final MaterialButton approve;
        final MaterialButton reject;
        final TextView status;

        ApprovalHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.approvalTitle);
            details = view.findViewById(R.id.approvalDetails);
            buttons = view.findViewById(R.id.approvalButtons);
            approve = view.findViewById(R.id.approveButton);
            reject = view.findViewById(R.id.rejectButton);
            status = view.findViewById(R.id.approvalStatus);
        }
    }

    static final class TypingHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TypingHolder(@NonNull View view) {
            super(view);
            text = view.findViewById(R.id.text);
        }
    }
}
