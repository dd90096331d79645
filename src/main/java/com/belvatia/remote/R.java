package com.belvatia.remote;

public final class R {
    private R() { }

    public static final class drawable {
        public static int bg_avatar = 2131165305;
        public static int bg_code = 2131165306;
        public static int bg_composer = 2131165307;
        public static int bg_event_row = 2131165308;
        public static int bg_status_dot = 2131165309;
        public static int bg_user_bubble = 2131165310;
        public static int ic_add = 2131165324;
        public static int ic_arrow_down = 2131165326;
        public static int ic_copy = 2131165335;
        public static int ic_launcher = 2131165337;
        public static int ic_send = 2131165346;
        public static int ic_settings = 2131165347;
        public static int ic_stop = 2131165348;
        private drawable() { }
    }

    public static final class color {
        public static int nb_background = 2131034861;
        public static int nb_card_approval = 2131034862;
        public static int nb_card_question = 2131034863;
        public static int nb_code_background = 2131034864;
        public static int nb_code_text = 2131034865;
        public static int nb_error = 2131034866;
        public static int nb_inline_code = 2131034867;
        public static int nb_link = 2131034868;
        public static int nb_muted = 2131034869;
        public static int nb_ok = 2131034870;
        public static int nb_on_primary = 2131034871;
        public static int nb_on_surface = 2131034872;
        public static int nb_on_user_bubble = 2131034873;
        public static int nb_outline = 2131034874;
        public static int nb_primary = 2131034875;
        public static int nb_surface = 2131034876;
        public static int nb_surface_variant = 2131034877;
        public static int nb_user_bubble = 2131034878;
        private color() { }
    }

    public static final class id {
        public static int action_new_chat = 2131230784;
        public static int action_settings = 2131230785;
        public static int answerButton = 2131230796;
        public static int answerInput = 2131230797;
        public static int answerRow = 2131230798;
        public static int approvalButtons = 2131230799;
        public static int approvalDetails = 2131230800;
        public static int approvalStatus = 2131230801;
        public static int approvalTitle = 2131230802;
        public static int approveButton = 2131230803;
        public static int autoApprove = 2131230808;
        public static int chevron = 2131230830;
        public static int code = 2131230837;
        public static int content = 2131230842;
        public static int copyButton = 2131230846;
        public static int copyCode = 2131230847;
        public static int detail = 2131230865;
        public static int detailScroll = 2131230866;
        public static int emptyState = 2131230889;
        public static int header = 2131230921;
        public static int icon = 2131230928;
        public static int input = 2131230936;
        public static int language = 2131230945;
        public static int messageList = 2131230981;
        public static int modeAgent = 2131230984;
        public static int modeAsk = 2131230985;
        public static int modeCode = 2131230986;
        public static int modeGroup = 2131230987;
        public static int model = 2131230988;
        public static int modelButton = 2131230989;
        public static int optionGroup = 2131231051;
        public static int progress = 2131231070;
        public static int questionReason = 2131231073;
        public static int questionStatus = 2131231074;
        public static int questionText = 2131231075;
        public static int rejectButton = 2131231079;
        public static int row = 2131231087;
        public static int saveButton = 2131231089;
        public static int scrollDown = 2131231096;
        public static int sendButton = 2131231114;
        public static int serverUrl = 2131231115;
        public static int stopButton = 2131231145;
        public static int subtitle = 2131231149;
        public static int suggestions = 2131231150;
        public static int testButton = 2131231165;
        public static int testResult = 2131231166;
        public static int text = 2131231167;
        public static int time = 2131231183;
        public static int title = 2131231184;
        public static int toolbar = 2131231188;
        public static int workspacePath = 2131231218;
        private id() { }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int item_approval = 2131427376;
        public static int item_assistant = 2131427377;
        public static int item_code_block = 2131427378;
        public static int item_event = 2131427379;
        public static int item_question = 2131427380;
        public static int item_suggestion = 2131427381;
        public static int item_typing = 2131427382;
        public static int item_user = 2131427383;
        private layout() { }
    }

    public static final class menu {
        public static int main = 2131558400;
        private menu() { }
    }

    public static final class string {
        public static int action_new_chat = 2131689499;
        public static int action_settings = 2131689500;
        public static int answer = 2131689502;
        public static int answer_hint = 2131689503;
        public static int app_name = 2131689504;
        public static int approval_header = 2131689506;
        public static int approve = 2131689507;
        public static int assistant_name = 2131689508;
        public static int auto_approve = 2131689509;
        public static int auto_approve_help = 2131689510;
        public static int code_copy = 2131689528;
        public static int copied = 2131689529;
        public static int copy = 2131689530;
        public static int empty_chat = 2131689531;
        public static int empty_title = 2131689532;
        public static int hint_answer = 2131689539;
        public static int hint_message = 2131689540;
        public static int mode_agent = 2131689581;
        public static int mode_ask = 2131689582;
        public static int mode_code = 2131689583;
        public static int model_loading = 2131689584;
        public static int model_server_default = 2131689585;
        public static int question_header = 2131689653;
        public static int question_reason = 2131689654;
        public static int reject = 2131689655;
        public static int save = 2131689656;
        public static int scroll_down = 2131689657;
        public static int send = 2131689662;
        public static int server_url = 2131689663;
        public static int settings_title = 2131689664;
        public static int status_error = 2131689668;
        public static int status_ok = 2131689669;
        public static int status_unknown = 2131689670;
        public static int stop = 2131689671;
        public static int stop_task = 2131689672;
        public static int test_connection = 2131689673;
        public static int thinking_label = 2131689674;
        public static int workspace_path = 2131689675;
        private string() { }
    }

    public static final class style {
        public static int Theme_BelvaTia = 2131755636;
        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;
        private xml() { }
    }
}
