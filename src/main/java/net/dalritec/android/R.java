package net.dalritec.android;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int dalritec_startup_light_bars = 0x7f030000;

        private bool() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f04000f;
        public static int dalritec_startup_background = 0x7f040010;

        private color() {}
    }

    public static final class drawable {
        public static int ic_native_push = 0x7f06001b;
        public static int dalritec_brand_mark = 0x7f06001c;
        public static int dalritec_splash_mark = 0x7f06001d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {}
    }

    public static final class array {
        public static int login_registration_disclaimer_body = 0x7f010000;

        private array() {}
    }

    public static final class style {
        public static int Theme_Dalritec_Base = 0x7f0d000b;
        public static int Theme_Dalritec = 0x7f0d000a;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int common_back = 0x7f0c000b;
        public static int common_unknown_user = 0x7f0c001f;
        public static int login_action_create_account = 0x7f0c0077;
        public static int login_action_register = 0x7f0c0078;
        public static int login_action_sign_in = 0x7f0c0079;
        public static int login_action_wait = 0x7f0c007a;
        public static int login_browser_unavailable = 0x7f0c007b;
        public static int login_confirm_password_label = 0x7f0c007c;
        public static int login_display_name_hint = 0x7f0c007d;
        public static int login_display_name_label = 0x7f0c007e;
        public static int login_error_already_confirmed = 0x7f0c007f;
        public static int login_error_confirmation_code_required = 0x7f0c0080;
        public static int login_error_confirmation_expired = 0x7f0c0081;
        public static int login_error_confirmation_rate_limited = 0x7f0c0082;
        public static int login_error_disclaimer_required = 0x7f0c0083;
        public static int login_error_display_name_invalid = 0x7f0c0084;
        public static int login_error_display_name_required = 0x7f0c0085;
        public static int login_error_identifier_password_required = 0x7f0c0086;
        public static int login_error_identifier_taken = 0x7f0c0087;
        public static int login_error_invalid_confirmation_code = 0x7f0c0088;
        public static int login_error_invalid_request = 0x7f0c0089;
        public static int login_error_password_mismatch = 0x7f0c008a;
        public static int login_error_phone_registration_unavailable = 0x7f0c008b;
        public static int login_error_registration_delivery_unavailable = 0x7f0c008c;
        public static int login_error_registration_not_found = 0x7f0c008d;
        public static int login_error_request_failed = 0x7f0c008e;
        public static int login_error_unauthorized = 0x7f0c008f;
        public static int login_error_unexpected = 0x7f0c0090;
        public static int login_hide_password = 0x7f0c0091;
        public static int login_identifier_label = 0x7f0c0092;
        public static int login_password_label = 0x7f0c0093;
        public static int login_title_register = 0x7f0c009a;
        public static int login_title_sign_in = 0x7f0c009b;
        public static int login_registration_disclaimer_accept = 0x7f0c0096;
        public static int login_registration_disclaimer_title = 0x7f0c0097;
        public static int login_registration_disclaimer_version = 0x7f0c0098;
        public static int login_show_password = 0x7f0c0099;
        public static int login_recover_access = 0x7f0c0094;
        public static int login_register_identifier_label = 0x7f0c0095;
        public static int messenger_brand = 0x7f0c00db;
        public static int messenger_more_actions = 0x7f0c00dc;
        public static int native_push_channel = 0x7f0c00dd;
        public static int native_push_open_app = 0x7f0c00de;
        public static int native_push_status_active = 0x7f0c00df;
        public static int native_push_status_channel_blocked = 0x7f0c00e0;
        public static int native_push_status_no_services = 0x7f0c00e1;
        public static int native_push_status_not_set_up = 0x7f0c00e2;
        public static int native_push_status_permission_blocked = 0x7f0c00e3;
        public static int native_push_status_waiting = 0x7f0c00e4;
        public static int native_push_unavailable_target = 0x7f0c00e5;
        public static int native_pushlab_app_name = 0x7f0c00e6;
        public static int registration_confirmation_body = 0x7f0c0115;
        public static int registration_confirmation_code_label = 0x7f0c0116;
        public static int registration_confirmation_confirm = 0x7f0c0117;
        public static int registration_confirmation_email = 0x7f0c0118;
        public static int registration_confirmation_expires = 0x7f0c0119;
        public static int registration_confirmation_resend = 0x7f0c011a;
        public static int registration_confirmation_resend_available = 0x7f0c011b;
        public static int registration_confirmation_resend_sent = 0x7f0c011c;
        public static int registration_confirmation_title = 0x7f0c011d;

        public static int realtime_background_connected = 0x7f0c010c;
        public static int realtime_background_connecting = 0x7f0c010d;
        public static int realtime_background_indicator_title = 0x7f0c010e;
        public static int realtime_background_off = 0x7f0c010f;
        public static int realtime_background_reconnecting = 0x7f0c0110;
        public static int realtime_background_start = 0x7f0c0111;
        public static int realtime_background_start_failed = 0x7f0c0112;
        public static int realtime_background_stop = 0x7f0c0113;
        public static int realtime_background_stop_failed = 0x7f0c0114;
        public static int common_refresh = 0x7f0c001c;
        public static int contacts_add = 0x7f0c0020;
        public static int contacts_added = 0x7f0c0021;
        public static int contacts_empty = 0x7f0c0022;
        public static int contacts_loading = 0x7f0c0023;
        public static int contacts_lookup_label = 0x7f0c0024;
        public static int contacts_remove = 0x7f0c0025;
        public static int contacts_removed = 0x7f0c0026;
        public static int contacts_start_chat = 0x7f0c0027;
        public static int contacts_subtitle = 0x7f0c0028;
        public static int contacts_title = 0x7f0c0029;
        public static int conversation_action_failed = 0x7f0c002a;
        public static int conversation_preview_attachment = 0x7f0c002b;
        public static int conversation_preview_deleted = 0x7f0c002c;
        public static int conversation_preview_own = 0x7f0c002d;
        public static int conversation_preview_sender = 0x7f0c002e;
        public static int conversation_preview_voice = 0x7f0c002f;
        public static int conversation_unnamed = 0x7f0c0030;
        public static int conversation_unread_count = 0x7f0c0031;
        public static int conversation_yesterday = 0x7f0c0032;
        public static int conversations_empty = 0x7f0c0033;
        public static int conversations_loading = 0x7f0c0034;
        public static int conversations_subtitle = 0x7f0c0035;
        public static int conversations_title = 0x7f0c0036;
        public static int create_channel_participants_required = 0x7f0c0037;
        public static int create_conversation_title = 0x7f0c0038;
        public static int create_description_hint = 0x7f0c0039;
        public static int create_description_label = 0x7f0c003a;
        public static int create_group_participants_required = 0x7f0c003b;
        public static int create_mode_channel = 0x7f0c003c;
        public static int create_mode_direct = 0x7f0c003d;
        public static int create_mode_group = 0x7f0c003e;
        public static int create_mode_secret = 0x7f0c003f;
        public static int create_name_label = 0x7f0c0040;
        public static int create_name_one_word_error = 0x7f0c0041;
        public static int create_participants_hint = 0x7f0c0042;
        public static int create_participants_label = 0x7f0c0043;
        public static int create_peer_label = 0x7f0c0044;
        public static int create_submit = 0x7f0c0045;
        public static int discovery_consent_changed = 0x7f0c0048;
        public static int discovery_consent_email = 0x7f0c0049;
        public static int discovery_consent_hint = 0x7f0c004a;
        public static int discovery_consent_load_failed = 0x7f0c004b;
        public static int discovery_consent_loading = 0x7f0c004c;
        public static int discovery_consent_phone = 0x7f0c004d;
        public static int discovery_consent_retry = 0x7f0c004e;
        public static int discovery_consent_save_failed = 0x7f0c004f;
        public static int discovery_consent_title = 0x7f0c0050;
        public static int discovery_consent_unavailable = 0x7f0c0051;
        public static int discovery_consent_verify_email = 0x7f0c0052;
        public static int discovery_consent_verify_phone = 0x7f0c0053;
        public static int discovery_empty = 0x7f0c0054;
        public static int discovery_join = 0x7f0c0055;
        public static int discovery_joined = 0x7f0c0056;
        public static int discovery_loading = 0x7f0c0057;
        public static int discovery_message = 0x7f0c0058;
        public static int discovery_more_names = 0x7f0c0059;
        public static int discovery_no_matches = 0x7f0c005a;
        public static int discovery_search = 0x7f0c005b;
        public static int discovery_search_display_name = 0x7f0c005c;
        public static int discovery_search_failed = 0x7f0c005d;
        public static int discovery_search_label = 0x7f0c005e;
        public static int discovery_subscribe = 0x7f0c005f;
        public static int discovery_subscribed = 0x7f0c0060;
        public static int discovery_subtitle = 0x7f0c0061;
        public static int discovery_title = 0x7f0c0062;
        public static int group_add_by_identifier = 0x7f0c0065;
        public static int group_add_from_contacts = 0x7f0c0066;
        public static int group_choose_contacts = 0x7f0c0067;
        public static int group_contacts_empty = 0x7f0c0068;
        public static int group_contacts_load_failed = 0x7f0c0069;
        public static int group_contacts_no_match = 0x7f0c006a;
        public static int group_member_already_added = 0x7f0c006b;
        public static int group_name_unavailable = 0x7f0c006c;
        public static int group_operation_forbidden = 0x7f0c006d;
        public static int group_picker_cancel = 0x7f0c006e;
        public static int group_picker_done = 0x7f0c006f;
        public static int group_retry = 0x7f0c0070;
        public static int group_roster_load_failed = 0x7f0c0071;
        public static int group_roster_refresh_needed = 0x7f0c0072;
        public static int group_roster_unavailable = 0x7f0c0073;
        public static int group_search_contacts = 0x7f0c0074;
        public static int manage_add_member = 0x7f0c00d5;
        public static int manage_close = 0x7f0c00d6;
        public static int manage_conversation_title = 0x7f0c00d7;
        public static int manage_member_label = 0x7f0c00d8;
        public static int manage_remove = 0x7f0c00d9;
        public static int manage_remove_member = 0x7f0c00da;
        public static int notifications_dismiss = 0x7f0c00e9;
        public static int notifications_enable = 0x7f0c00ea;
        public static int notifications_foreground_open = 0x7f0c00eb;
        public static int notifications_foreground_title = 0x7f0c00ec;
        public static int notifications_status_denied = 0x7f0c00ed;
        public static int notifications_status_granted = 0x7f0c00ee;
        public static int notifications_status_not_requested = 0x7f0c00ef;
        public static int notifications_status_requesting = 0x7f0c00f0;
        public static int notifications_status_unsupported = 0x7f0c00f1;
        public static int notifications_title = 0x7f0c00f2;
        public static int profile_avatar_action = 0x7f0c00f3;
        public static int profile_avatar_placeholder = 0x7f0c00f4;
        public static int profile_display_name_hint = 0x7f0c00f5;
        public static int profile_display_name_label = 0x7f0c00f6;
        public static int profile_display_name_save = 0x7f0c00f7;
        public static int profile_language_en = 0x7f0c00f8;
        public static int profile_language_label = 0x7f0c00f9;
        public static int profile_language_ru = 0x7f0c00fa;
        public static int profile_logout = 0x7f0c00fb;
        public static int profile_media_cache_clear = 0x7f0c00fc;
        public static int profile_media_cache_clear_failed = 0x7f0c00fd;
        public static int profile_media_cache_cleared = 0x7f0c00fe;
        public static int profile_media_cache_clearing = 0x7f0c00ff;
        public static int profile_media_cache_label = 0x7f0c0100;
        public static int profile_nickname_hint = 0x7f0c0101;
        public static int profile_nickname_label = 0x7f0c0102;
        public static int profile_nickname_save = 0x7f0c0103;
        public static int profile_settings_subtitle = 0x7f0c0104;
        public static int profile_settings_title = 0x7f0c0105;
        public static int profile_theme_dark = 0x7f0c0106;
        public static int profile_theme_label = 0x7f0c0107;
        public static int profile_theme_light = 0x7f0c0108;
        public static int profile_theme_system = 0x7f0c0109;
        public static int thread_attach = 0x7f0c0126;
        public static int thread_attach_photo = 0x7f0c0127;
        public static int thread_attachment_actions = 0x7f0c0128;
        public static int thread_attachment_audio_ready = 0x7f0c0129;
        public static int thread_attachment_close_photo = 0x7f0c012a;
        public static int thread_attachment_failed = 0x7f0c012b;
        public static int thread_attachment_load_audio = 0x7f0c012c;
        public static int thread_attachment_load_photo = 0x7f0c012d;
        public static int thread_attachment_loading_preview = 0x7f0c012e;
        public static int thread_attachment_open = 0x7f0c012f;
        public static int thread_attachment_pause_audio = 0x7f0c0130;
        public static int thread_attachment_photo_preview = 0x7f0c0131;
        public static int thread_attachment_photo_viewer = 0x7f0c0132;
        public static int thread_attachment_play_audio = 0x7f0c0133;
        public static int thread_attachment_preview_unavailable = 0x7f0c0134;
        public static int thread_attachment_ready = 0x7f0c0135;
        public static int thread_attachment_remove = 0x7f0c0136;
        public static int thread_attachment_retry = 0x7f0c0137;
        public static int thread_attachment_selected = 0x7f0c0138;
        public static int thread_attachment_uploading = 0x7f0c0139;
        public static int thread_attachment_uploading_progress = 0x7f0c013a;
        public static int thread_cancel_draft = 0x7f0c013b;
        public static int thread_cancel_voice_recording = 0x7f0c013c;
        public static int thread_close_full_message = 0x7f0c013d;
        public static int thread_close_menu = 0x7f0c013e;
        public static int thread_closed = 0x7f0c013f;
        public static int thread_composer_label = 0x7f0c0140;
        public static int thread_copy = 0x7f0c0141;
        public static int thread_delete = 0x7f0c0142;
        public static int thread_edit = 0x7f0c0143;
        public static int thread_find_loaded = 0x7f0c0144;
        public static int thread_find_no_matches = 0x7f0c0145;
        public static int thread_forward = 0x7f0c0146;
        public static int thread_forwarding = 0x7f0c0147;
        public static int thread_load_older = 0x7f0c0148;
        public static int thread_loading = 0x7f0c0149;
        public static int thread_loading_older = 0x7f0c014a;
        public static int thread_message_copied = 0x7f0c014b;
        public static int thread_new_messages = 0x7f0c014c;
        public static int thread_read_full_message = 0x7f0c014d;
        public static int thread_receipt_read = 0x7f0c014e;
        public static int thread_receipt_sent = 0x7f0c014f;
        public static int thread_record_voice = 0x7f0c0150;
        public static int thread_removed = 0x7f0c0151;
        public static int thread_reply = 0x7f0c0152;
        public static int thread_replying = 0x7f0c0153;
        public static int thread_secret_plaintext_disabled = 0x7f0c0154;
        public static int thread_send = 0x7f0c0155;
        public static int thread_stop_voice_recording = 0x7f0c0156;
        public static int thread_today = 0x7f0c0157;
        public static int thread_voice_recording_elapsed = 0x7f0c0158;
        public static int thread_yesterday = 0x7f0c0159;

        private string() {}
    }
}
