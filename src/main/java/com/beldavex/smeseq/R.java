package com.beldavex.smeseq;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0502e9;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int body_text = 0x7f060052;
        public static int compact_button_width = 0x7f060057;
        public static int main_sidebar_min_width = 0x7f06021c;
        public static int patch_card_margin = 0x7f060316;
        public static int patch_card_padding = 0x7f060317;
        public static int patch_card_width = 0x7f060318;
        public static int patch_knob_label_text = 0x7f060319;
        public static int patch_knob_size = 0x7f06031a;
        public static int patch_knob_value_text = 0x7f06031b;
        public static int picker_column_spacing = 0x7f06031c;
        public static int picker_dialog_padding = 0x7f06031d;
        public static int picker_header_text = 0x7f06031e;
        public static int picker_item_padding_horizontal = 0x7f06031f;
        public static int picker_item_padding_vertical = 0x7f060320;
        public static int picker_item_text = 0x7f060321;
        public static int picker_status_text = 0x7f060322;
        public static int project_sidebar_min_width = 0x7f060323;
        public static int screen_gap = 0x7f060324;
        public static int screen_gap_large = 0x7f060325;
        public static int screen_gap_small = 0x7f060326;
        public static int screen_padding = 0x7f060327;
        public static int screen_title_text = 0x7f060328;
        public static int section_title_text = 0x7f060329;
        public static int status_text = 0x7f06032a;
        public static int toolbar_title_text = 0x7f06032b;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class id {

        private id() {
        }

        public static int action_about = 0x7f080033;
        public static int action_copy = 0x7f08003d;
        public static int action_delete = 0x7f08003e;
        public static int action_export_file = 0x7f080040;
        public static int action_import_midi = 0x7f080042;
        public static int action_manage_soundfont = 0x7f080043;
        public static int action_project_menu = 0x7f080049;
        public static int action_rename = 0x7f08004a;
        public static int action_save_current_project = 0x7f08004b;
        public static int action_settings = 0x7f08004c;
        public static int addChannelStrip = 0x7f080051;
        public static int addEffectBar = 0x7f080052;
        public static int arrangerContentHorizontalScroll = 0x7f08005d;
        public static int arrangerContentVerticalScroll = 0x7f08005e;
        public static int arrangerFixedTrackVerticalScroll = 0x7f08005f;
        public static int arrangerHeaderHorizontalScroll = 0x7f080060;
        public static int arrangerTimelineHeader = 0x7f080061;
        public static int arrangerTrackHeader = 0x7f080062;
        public static int arrangerView = 0x7f080063;
        public static int arrangerViewport = 0x7f080064;
        public static int audioPatternView = 0x7f080067;
        public static int audioSelectionToolbarScroll = 0x7f080068;
        public static int audioToolbarNormal = 0x7f080069;
        public static int audioToolbarSelection = 0x7f08006a;
        public static int audioTopToolbarBar = 0x7f08006b;
        public static int audioTopToolbarScroll = 0x7f08006c;
        public static int audioVerticalScroll = 0x7f08006d;
        public static int btnAddChannel = 0x7f08007d;
        public static int btnAddInstrumentToLayer = 0x7f08007e;
        public static int btnAddSoundfont = 0x7f08007f;
        public static int btnAddTrack = 0x7f080080;
        public static int btnArrangerSnap = 0x7f080081;
        public static int btnAudioAddTrack = 0x7f080082;
        public static int btnAudioBack = 0x7f080083;
        public static int btnAudioCopy = 0x7f080084;
        public static int btnAudioCut = 0x7f080085;
        public static int btnAudioDelete = 0x7f080086;
        public static int btnAudioEdit = 0x7f080087;
        public static int btnAudioLoad = 0x7f080088;
        public static int btnAudioMixer = 0x7f080089;
        public static int btnAudioPaste = 0x7f08008a;
        public static int btnAudioPlay = 0x7f08008b;
        public static int btnAudioQuantize = 0x7f08008c;
        public static int btnAudioStop = 0x7f08008d;
        public static int btnAutoCc = 0x7f08008e;
        public static int btnBack = 0x7f08008f;
        public static int btnBpmDown = 0x7f080090;
        public static int btnBpmUp = 0x7f080091;
        public static int btnControllerClose = 0x7f080092;
        public static int btnControllerSelect = 0x7f080093;
        public static int btnEditPatch = 0x7f080094;
        public static int btnEditPattern = 0x7f080095;
        public static int btnEffectEditorBack = 0x7f080096;
        public static int btnExport = 0x7f080097;
        public static int btnExportProject = 0x7f080098;
        public static int btnFile = 0x7f080099;
        public static int btnImportMidi = 0x7f08009a;
        public static int btnImportProject = 0x7f08009b;
        public static int btnInstrument = 0x7f08009c;
        public static int btnLayerBack = 0x7f08009d;
        public static int btnLengthDown = 0x7f08009e;
        public static int btnLengthUp = 0x7f08009f;
        public static int btnLevelCcMode = 0x7f0800a0;
        public static int btnMixer = 0x7f0800a1;
        public static int btnMixerClose = 0x7f0800a2;
        public static int btnNavLanguage = 0x7f0800a3;
        public static int btnNavTheme = 0x7f0800a4;
        public static int btnNewPattern = 0x7f0800a5;
        public static int btnNewProject = 0x7f0800a6;
        public static int btnPanCcMode = 0x7f0800a7;
        public static int btnPatchBack = 0x7f0800a8;
        public static int btnPatternSnap = 0x7f0800a9;
        public static int btnPlayPause = 0x7f0800aa;
        public static int btnResetDefaults = 0x7f0800ab;
        public static int btnSelectChannels = 0x7f0800ac;
        public static int btnSelectionCopy = 0x7f0800ad;
        public static int btnSelectionCut = 0x7f0800ae;
        public static int btnSelectionDelete = 0x7f0800af;
        public static int btnSelectionPaste = 0x7f0800b0;
        public static int btnSettingsBack = 0x7f0800b1;
        public static int btnStop = 0x7f0800b2;
        public static int btnTabFilter = 0x7f0800b3;
        public static int btnTabLevel = 0x7f0800b4;
        public static int btnTabModulation = 0x7f0800b5;
        public static int btnVelModeCurve = 0x7f0800b6;
        public static int btnVelModeFree = 0x7f0800b7;
        public static int btnVelModeLine = 0x7f0800b8;
        public static int btnVelModeLineCurve2 = 0x7f0800b9;
        public static int btnVelModeSquare = 0x7f0800ba;
        public static int btnWhatsNewClose = 0x7f0800bb;
        public static int channelDrawerContent = 0x7f0800c9;
        public static int channelDrawerDim = 0x7f0800ca;
        public static int channelDrawerOverlay = 0x7f0800cb;
        public static int channelDrawerPanel = 0x7f0800cc;
        public static int channelVolumeTopCard = 0x7f0800cd;
        public static int controllerOverlay = 0x7f0800e0;
        public static int effectParameterContainer = 0x7f08010c;
        public static int effectsListContainer = 0x7f08010d;
        public static int etAudioName = 0x7f080114;
        public static int etAudioPitch = 0x7f080115;
        public static int etAudioSourceBpm = 0x7f080116;
        public static int etAudioSpeed = 0x7f080117;
        public static int fixedHeaderHorizontalScroll = 0x7f080126;
        public static int fixedPitchVerticalScroll = 0x7f080127;
        public static int headerBar = 0x7f080136;
        public static int ivSplash = 0x7f08014b;
        public static int knobAmpAttack = 0x7f08014e;
        public static int knobAmpDecay = 0x7f08014f;
        public static int knobAmpRelease = 0x7f080150;
        public static int knobAmpSustain = 0x7f080151;
        public static int knobChannelVolume = 0x7f080152;
        public static int knobFilterAttack = 0x7f080153;
        public static int knobFilterCutoff = 0x7f080154;
        public static int knobFilterDecay = 0x7f080155;
        public static int knobFilterEnvAmount = 0x7f080156;
        public static int knobFilterLfoDepth = 0x7f080157;
        public static int knobFilterLfoRate = 0x7f080158;
        public static int knobFilterRelease = 0x7f080159;
        public static int knobFilterResonance = 0x7f08015a;
        public static int knobFilterSustain = 0x7f08015b;
        public static int knobLayerChannelVolume = 0x7f08015c;
        public static int knobLevel = 0x7f08015d;
        public static int knobLfoDepth = 0x7f08015e;
        public static int knobLfoRate = 0x7f08015f;
        public static int knobModulation = 0x7f080160;
        public static int knobPan = 0x7f080161;
        public static int knobVibratoDepth = 0x7f080162;
        public static int knobVibratoRate = 0x7f080163;
        public static int layerChannelVolumeCard = 0x7f080165;
        public static int layerHeaderBar = 0x7f080166;
        public static int layerMembersContainer = 0x7f080167;
        public static int listBanks = 0x7f08016f;
        public static int listEditorEffects = 0x7f080170;
        public static int listEffectNames = 0x7f080171;
        public static int listEffectTypes = 0x7f080172;
        public static int listPatterns = 0x7f080174;
        public static int listPresets = 0x7f080175;
        public static int listSavedProjects = 0x7f080176;
        public static int listSoundfonts = 0x7f080177;
        public static int mainContentHorizontalScroll = 0x7f08017a;
        public static int mainContentVerticalScroll = 0x7f08017b;
        public static int mixerChannelContainer = 0x7f080198;
        public static int pianoRollContentFrame = 0x7f0801e9;
        public static int pianoRollPitchStrip = 0x7f0801ea;
        public static int pianoRollTimelineHeader = 0x7f0801eb;
        public static int pianoRollView = 0x7f0801ec;
        public static int pianoRollViewport = 0x7f0801ed;
        public static int rbCutTail = 0x7f0801f6;
        public static int rbFullSong = 0x7f0801f7;
        public static int rbKeepTail = 0x7f0801f8;
        public static int rbLanguageChinese = 0x7f0801f9;
        public static int rbLanguageEnglish = 0x7f0801fa;
        public static int rbMidi = 0x7f0801fb;
        public static int rbMidiSeparateFiles = 0x7f0801fc;
        public static int rbMidiType0 = 0x7f0801fd;
        public static int rbMidiType1 = 0x7f0801fe;
        public static int rbMp3 = 0x7f0801ff;
        public static int rbOgg = 0x7f080200;
        public static int rbStemExport = 0x7f080201;
        public static int rbThemeAuto = 0x7f080202;
        public static int rbThemeDark = 0x7f080203;
        public static int rbThemeLight = 0x7f080204;
        public static int rbWav = 0x7f080205;
        public static int rgExportMode = 0x7f080209;
        public static int rgFormat = 0x7f08020a;
        public static int rgLanguage = 0x7f08020b;
        public static int rgMidiMode = 0x7f08020c;
        public static int rgTail = 0x7f08020d;
        public static int rgTheme = 0x7f08020e;
        public static int rootLayerEditor = 0x7f080213;
        public static int rootPatchEditor = 0x7f080214;
        public static int scrollWhatsNew = 0x7f080220;
        public static int sectionFilter = 0x7f08022c;
        public static int sectionLevel = 0x7f08022d;
        public static int sectionModulation = 0x7f08022e;
        public static int seekTrackPan = 0x7f08022f;
        public static int seekTrackVolume = 0x7f080230;
        public static int switchAudioStretch = 0x7f08025a;
        public static int toolbarController = 0x7f08027e;
        public static int toolbarNormal = 0x7f08027f;
        public static int toolbarSelection = 0x7f080280;
        public static int topTabScroller = 0x7f080283;
        public static int tvAmpAttackValue = 0x7f08028d;
        public static int tvAmpDecayValue = 0x7f08028e;
        public static int tvAmpReleaseValue = 0x7f08028f;
        public static int tvAmpSustainValue = 0x7f080290;
        public static int tvArrangerCorner = 0x7f080291;
        public static int tvArrangerStatus = 0x7f080292;
        public static int tvAudioClipInfo = 0x7f080293;
        public static int tvAudioPatternStatus = 0x7f080294;
        public static int tvAudioPatternTitle = 0x7f080295;
        public static int tvBpm = 0x7f080296;
        public static int tvChannelDrawerHint = 0x7f080297;
        public static int tvChannelDrawerTitle = 0x7f080298;
        public static int tvChannelVolumeLabel = 0x7f080299;
        public static int tvChannelVolumeValue = 0x7f08029a;
        public static int tvEditorStatus = 0x7f08029b;
        public static int tvEffectEditorSubtitle = 0x7f08029c;
        public static int tvEffectEditorTitle = 0x7f08029d;
        public static int tvEffectPickerStatus = 0x7f08029e;
        public static int tvExportStatus = 0x7f08029f;
        public static int tvFilterAttackValue = 0x7f0802a0;
        public static int tvFilterCutoffValue = 0x7f0802a1;
        public static int tvFilterDecayValue = 0x7f0802a2;
        public static int tvFilterEnvAmountValue = 0x7f0802a3;
        public static int tvFilterLfoDepthValue = 0x7f0802a4;
        public static int tvFilterLfoRateValue = 0x7f0802a5;
        public static int tvFilterReleaseValue = 0x7f0802a6;
        public static int tvFilterResonanceValue = 0x7f0802a7;
        public static int tvFilterSustainValue = 0x7f0802a8;
        public static int tvInstrumentSummary = 0x7f0802a9;
        public static int tvLayerChannelVolumeLabel = 0x7f0802aa;
        public static int tvLayerChannelVolumeValue = 0x7f0802ab;
        public static int tvLayerStatus = 0x7f0802ac;
        public static int tvLayerTitle = 0x7f0802ad;
        public static int tvLength = 0x7f0802ae;
        public static int tvLevelValue = 0x7f0802af;
        public static int tvLfoDepthValue = 0x7f0802b0;
        public static int tvLfoRateValue = 0x7f0802b1;
        public static int tvMidiModeTitle = 0x7f0802b2;
        public static int tvMixerTitle = 0x7f0802b3;
        public static int tvModulationValue = 0x7f0802b4;
        public static int tvOutputSlotDisplay = 0x7f0802b5;
        public static int tvOutputSlotLabel = 0x7f0802b6;
        public static int tvPanValue = 0x7f0802b7;
        public static int tvPatchStatus = 0x7f0802b8;
        public static int tvPatchTitle = 0x7f0802b9;
        public static int tvPatternName = 0x7f0802ba;
        public static int tvPatternTitle = 0x7f0802bb;
        public static int tvPickerStatus = 0x7f0802bc;
        public static int tvPitchCorner = 0x7f0802bd;
        public static int tvProjectMenuStatus = 0x7f0802be;
        public static int tvProjectName = 0x7f0802bf;
        public static int tvSettingsSectionHint = 0x7f0802c0;
        public static int tvSettingsSectionTitle = 0x7f0802c1;
        public static int tvSoundfontStatus = 0x7f0802c2;
        public static int tvTrackPanValue = 0x7f0802c3;
        public static int tvTrackVolumeValue = 0x7f0802c4;
        public static int tvVibratoDepthValue = 0x7f0802c5;
        public static int tvVibratoRateValue = 0x7f0802c6;
        public static int tvWhatsNewContent = 0x7f0802c7;
        public static int tvWhatsNewSubtitle = 0x7f0802c8;
        public static int tvWhatsNewTitle = 0x7f0802c9;
        public static int velocityEditorView = 0x7f0802cf;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_audio_pattern_editor = 0x7f0b001c;
        public static int activity_edit_patch = 0x7f0b001d;
        public static int activity_effect_editor = 0x7f0b001e;
        public static int activity_export_audio = 0x7f0b001f;
        public static int activity_layer_editor = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_mixer = 0x7f0b0022;
        public static int activity_pattern_editor = 0x7f0b0023;
        public static int activity_project_menu = 0x7f0b0024;
        public static int activity_settings = 0x7f0b0025;
        public static int activity_soundfont_manager = 0x7f0b0026;
        public static int activity_splash = 0x7f0b0027;
        public static int dialog_audio_clip_edit = 0x7f0b0038;
        public static int dialog_audio_track_mix = 0x7f0b0039;
        public static int dialog_mixer_effect_picker = 0x7f0b003a;
        public static int dialog_soundfont_picker = 0x7f0b003b;
        public static int dialog_soundfont_picker_item = 0x7f0b003c;
        public static int dialog_whats_new = 0x7f0b003d;
        public static int item_patch_knob_amp_attack = 0x7f0b003e;
        public static int item_patch_knob_amp_decay = 0x7f0b003f;
        public static int item_patch_knob_amp_release = 0x7f0b0040;
        public static int item_patch_knob_amp_sustain = 0x7f0b0041;
        public static int item_patch_knob_channel_volume = 0x7f0b0042;
        public static int item_patch_knob_filter_attack = 0x7f0b0043;
        public static int item_patch_knob_filter_cutoff = 0x7f0b0044;
        public static int item_patch_knob_filter_decay = 0x7f0b0045;
        public static int item_patch_knob_filter_env_amount = 0x7f0b0046;
        public static int item_patch_knob_filter_lfo_depth = 0x7f0b0047;
        public static int item_patch_knob_filter_lfo_rate = 0x7f0b0048;
        public static int item_patch_knob_filter_release = 0x7f0b0049;
        public static int item_patch_knob_filter_resonance = 0x7f0b004a;
        public static int item_patch_knob_filter_sustain = 0x7f0b004b;
        public static int item_patch_knob_level = 0x7f0b004c;
        public static int item_patch_knob_lfo_depth = 0x7f0b004d;
        public static int item_patch_knob_lfo_rate = 0x7f0b004e;
        public static int item_patch_knob_modulation = 0x7f0b004f;
        public static int item_patch_knob_pan = 0x7f0b0050;
        public static int item_patch_knob_vibrato_depth = 0x7f0b0051;
        public static int item_patch_knob_vibrato_rate = 0x7f0b0052;
        public static int item_picker_choice = 0x7f0b0053;
    }

    public static final class menu {

        private menu() {
        }

        public static int menu_file = 0x7f0d0000;
        public static int menu_pattern_item = 0x7f0d0001;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_monochrome = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;
    }

    public static final class raw {

        private raw() {
        }

        public static int whats_new_body = 0x7f100000;
        public static int whats_new_body_en = 0x7f100001;
        public static int whats_new_subtitle = 0x7f100002;
        public static int whats_new_subtitle_en = 0x7f100003;
    }

    public static final class string {

        private string() {
        }

        public static int action_add_channel = 0x7f11001b;
        public static int action_add_instrument = 0x7f11001c;
        public static int action_add_layer = 0x7f11001d;
        public static int action_add_track = 0x7f11001e;
        public static int action_auto_cc = 0x7f11001f;
        public static int action_back = 0x7f110020;
        public static int action_cancel = 0x7f110021;
        public static int action_close = 0x7f110022;
        public static int action_copy = 0x7f110023;
        public static int action_create = 0x7f110024;
        public static int action_cut = 0x7f110025;
        public static int action_delete = 0x7f110026;
        public static int action_edit_layer = 0x7f110027;
        public static int action_edit_patch = 0x7f110028;
        public static int action_instrument = 0x7f110029;
        public static int action_manage_soundfont = 0x7f11002a;
        public static int action_ok = 0x7f11002b;
        public static int action_paste = 0x7f11002c;
        public static int action_pause = 0x7f11002d;
        public static int action_play = 0x7f11002e;
        public static int action_rename = 0x7f11002f;
        public static int action_reset_defaults = 0x7f110030;
        public static int action_save = 0x7f110031;
        public static int action_select_channels = 0x7f110032;
        public static int action_settings = 0x7f110033;
        public static int action_stop = 0x7f110034;
        public static int action_view_whats_new = 0x7f110035;
        public static int app_name = 0x7f110037;
        public static int controller_balance = 0x7f11004a;
        public static int controller_expression = 0x7f11004b;
        public static int controller_level = 0x7f11004c;
        public static int controller_modulation = 0x7f11004d;
        public static int controller_pan = 0x7f11004e;
        public static int controller_pitch_bend = 0x7f11004f;
        public static int controller_sustain_pedal = 0x7f110050;
        public static int controller_velocity = 0x7f110051;
        public static int controller_volume = 0x7f110052;
        public static int default_channel_name = 0x7f110053;
        public static int default_soundfont_name = 0x7f110054;
        public static int dialog_about_message = 0x7f110055;
        public static int dialog_about_message_editor = 0x7f110056;
        public static int dialog_about_title = 0x7f110057;
        public static int dialog_about_title_editor = 0x7f110058;
        public static int dialog_add_channel = 0x7f110059;
        public static int dialog_at_least_one_channel = 0x7f11005a;
        public static int dialog_choose_preset_first = 0x7f11005b;
        public static int dialog_copy_project = 0x7f11005c;
        public static int dialog_create_project = 0x7f11005d;
        public static int dialog_delete_channel = 0x7f11005e;
        public static int dialog_delete_channel_message = 0x7f11005f;
        public static int dialog_delete_project = 0x7f110060;
        public static int dialog_delete_project_message = 0x7f110061;
        public static int dialog_delete_soundfont = 0x7f110062;
        public static int dialog_delete_soundfont_message = 0x7f110063;
        public static int dialog_delete_track = 0x7f110064;
        public static int dialog_delete_track_message = 0x7f110065;
        public static int dialog_deleted = 0x7f110066;
        public static int dialog_invalid_bpm = 0x7f110067;
        public static int dialog_keep_one_track = 0x7f110068;
        public static int dialog_loading_preset_list = 0x7f110069;
        public static int dialog_project_name_empty = 0x7f11006a;
        public static int dialog_project_saved = 0x7f11006b;
        public static int dialog_remove_instrument = 0x7f11006c;
        public static int dialog_remove_instrument_message = 0x7f11006d;
        public static int dialog_rename_channel = 0x7f11006e;
        public static int dialog_rename_pattern = 0x7f11006f;
        public static int dialog_rename_project = 0x7f110070;
        public static int dialog_rename_track = 0x7f110071;
        public static int dialog_save_current_project_title = 0x7f110072;
        public static int dialog_select_controller = 0x7f110073;
        public static int dialog_select_soundfont_bank_preset = 0x7f110074;
        public static int dialog_set_bpm = 0x7f110075;
        public static int dialog_track_title = 0x7f110076;
        public static int dialog_whats_new_title = 0x7f110077;
        public static int knob_amp_attack = 0x7f110080;
        public static int knob_amp_decay = 0x7f110081;
        public static int knob_amp_release = 0x7f110082;
        public static int knob_amp_sustain = 0x7f110083;
        public static int knob_filter_attack = 0x7f110084;
        public static int knob_filter_cutoff = 0x7f110085;
        public static int knob_filter_decay = 0x7f110086;
        public static int knob_filter_env_amount = 0x7f110087;
        public static int knob_filter_lfo_depth = 0x7f110088;
        public static int knob_filter_lfo_rate = 0x7f110089;
        public static int knob_filter_release = 0x7f11008a;
        public static int knob_filter_resonance = 0x7f11008b;
        public static int knob_filter_sustain = 0x7f11008c;
        public static int knob_level = 0x7f11008d;
        public static int knob_lfo_depth = 0x7f11008e;
        public static int knob_lfo_rate = 0x7f11008f;
        public static int knob_modulation = 0x7f110090;
        public static int knob_pan = 0x7f110091;
        public static int knob_vibrato_depth = 0x7f110092;
        public static int knob_vibrato_rate = 0x7f110093;
        public static int label_add_soundfont = 0x7f110094;
        public static int label_bank_128_drums = 0x7f110095;
        public static int label_banks = 0x7f110096;
        public static int label_bpm = 0x7f110097;
        public static int label_bpm_placeholder = 0x7f110098;
        public static int label_channel_drawer_hint = 0x7f110099;
        public static int label_channels = 0x7f11009a;
        public static int label_controller_mode = 0x7f11009b;
        public static int label_curve = 0x7f11009c;
        public static int label_cut_tail = 0x7f11009d;
        public static int label_edit_layer_named = 0x7f11009e;
        public static int label_edit_layer_title = 0x7f11009f;
        public static int label_edit_patch_named = 0x7f1100a0;
        public static int label_edit_patch_title = 0x7f1100a1;
        public static int label_edit_pattern = 0x7f1100a2;
        public static int label_export = 0x7f1100a3;
        public static int label_export_format = 0x7f1100a4;
        public static int label_export_mode = 0x7f1100a5;
        public static int label_export_mode_full = 0x7f1100a6;
        public static int label_export_mode_stem = 0x7f1100a7;
        public static int label_export_project = 0x7f1100a8;
        public static int label_export_ready = 0x7f1100a9;
        public static int label_filter_section = 0x7f1100aa;
        public static int label_free = 0x7f1100ab;
        public static int label_import_project = 0x7f1100ac;
        public static int label_instrument_summary_placeholder = 0x7f1100ad;
        public static int label_keep_tail = 0x7f1100ae;
        public static int label_language_chinese = 0x7f1100af;
        public static int label_language_english = 0x7f1100b0;
        public static int label_language_hint = 0x7f1100b1;
        public static int label_language_section = 0x7f1100b2;
        public static int label_layer_editor = 0x7f1100b3;
        public static int label_layer_instruments_mix = 0x7f1100b4;
        public static int label_layer_member_inline_mix = 0x7f1100b5;
        public static int label_length = 0x7f1100b6;
        public static int label_length_placeholder = 0x7f1100b7;
        public static int label_level_control_cc11 = 0x7f1100b8;
        public static int label_level_control_cc7 = 0x7f1100b9;
        public static int label_level_section = 0x7f1100ba;
        public static int label_lfo_section = 0x7f1100bb;
        public static int label_line = 0x7f1100bc;
        public static int label_line_curve_1 = 0x7f1100bd;
        public static int label_line_curve_2 = 0x7f1100be;
        public static int label_manage_soundfont_screen = 0x7f1100bf;
        public static int label_midi_export_mode = 0x7f1100c0;
        public static int label_midi_mode_tracks_current = 0x7f1100c1;
        public static int label_midi_mode_type0_current = 0x7f1100c2;
        public static int label_midi_mode_type1_current = 0x7f1100c3;
        public static int label_midi_separate_files = 0x7f1100c4;
        public static int label_midi_type_0 = 0x7f1100c5;
        public static int label_midi_type_1 = 0x7f1100c6;
        public static int label_mix = 0x7f1100c7;
        public static int label_modulation_section = 0x7f1100c8;
        public static int label_new_pattern = 0x7f1100c9;
        public static int label_new_project = 0x7f1100ca;
        public static int label_no_channels = 0x7f1100cb;
        public static int label_no_instruments_added = 0x7f1100cc;
        public static int label_no_saved_projects = 0x7f1100cd;
        public static int label_ogg_coming_soon = 0x7f1100ce;
        public static int label_patch_editor = 0x7f1100cf;
        public static int label_pattern_editor = 0x7f1100d0;
        public static int label_patterns = 0x7f1100d1;
        public static int label_pitch = 0x7f1100d2;
        public static int label_presets = 0x7f1100d3;
        public static int label_project_menu = 0x7f1100d4;
        public static int label_remove_from_layer_hint = 0x7f1100d5;
        public static int label_saved_projects = 0x7f1100d6;
        public static int label_soundfont_default_available = 0x7f1100d7;
        public static int label_soundfont_default_installed = 0x7f1100d8;
        public static int label_soundfont_default_soundfont = 0x7f1100d9;
        public static int label_soundfont_local_copied = 0x7f1100da;
        public static int label_soundfonts = 0x7f1100db;
        public static int label_soundfonts_available = 0x7f1100dc;
        public static int label_square = 0x7f1100dd;
        public static int label_tail_mode = 0x7f1100de;
        public static int label_tap_load_long_press_manage = 0x7f1100df;
        public static int label_track = 0x7f1100e0;
        public static int label_tracks = 0x7f1100e1;
        public static int label_unknown = 0x7f1100e2;
        public static int label_velocity = 0x7f1100e3;
        public static int menu_about = 0x7f11010a;
        public static int menu_export_file = 0x7f11010b;
        public static int menu_file = 0x7f11010c;
        public static int menu_manage_soundfont = 0x7f11010d;
        public static int menu_project_menu = 0x7f11010e;
        public static int menu_save_current_project = 0x7f11010f;
        public static int no = 0x7f11014e;
        public static int settings_nav_language = 0x7f110158;
        public static int settings_title = 0x7f110159;
        public static int status_added_track = 0x7f11015c;
        public static int status_arranger_hint = 0x7f11015d;
        public static int status_bpm_changed = 0x7f11015f;
        public static int status_bpm_set = 0x7f110160;
        public static int status_channel_added = 0x7f110161;
        public static int status_channel_deleted = 0x7f110162;
        public static int status_channel_instrument = 0x7f110163;
        public static int status_channel_mode = 0x7f110164;
        public static int status_channel_pasted = 0x7f110165;
        public static int status_channel_renamed = 0x7f110166;
        public static int status_channel_selected = 0x7f110167;
        public static int status_channel_summary_instrument = 0x7f110168;
        public static int status_channel_summary_layer = 0x7f110169;
        public static int status_clip_moved_to_track_bar = 0x7f11016a;
        public static int status_clips_copied = 0x7f11016b;
        public static int status_clips_cut = 0x7f11016c;
        public static int status_clips_deleted = 0x7f11016d;
        public static int status_clips_pasted = 0x7f11016e;
        public static int status_controller_curve_edit = 0x7f11016f;
        public static int status_controller_mode_name = 0x7f110170;
        public static int status_controller_selected = 0x7f110171;
        public static int status_controller_shape_edit = 0x7f110172;
        public static int status_controller_step_value = 0x7f110173;
        public static int status_copied_name = 0x7f110174;
        public static int status_copied_pattern = 0x7f110175;
        public static int status_created_pattern = 0x7f110176;
        public static int status_default_soundfont_cannot_delete = 0x7f110177;
        public static int status_default_soundfont_fallback = 0x7f110178;
        public static int status_default_soundfont_presets = 0x7f110179;
        public static int status_delete_cancelled = 0x7f11017a;
        public static int status_delete_failed = 0x7f11017b;
        public static int status_deleted_pattern = 0x7f11017c;
        public static int status_dragging_name = 0x7f11017d;
        public static int status_export_failed = 0x7f11017e;
        public static int status_export_failed_no_project = 0x7f11017f;
        public static int status_export_started = 0x7f110180;
        public static int status_import_error = 0x7f110181;
        public static int status_import_failed = 0x7f110182;
        public static int status_instrument_channel_summary = 0x7f110183;
        public static int status_knob_set = 0x7f110184;
        public static int status_layer_added = 0x7f110185;
        public static int status_layer_empty = 0x7f110186;
        public static int status_layer_member_count = 0x7f110187;
        public static int status_layer_member_summary = 0x7f110188;
        public static int status_layer_removed = 0x7f110189;
        public static int status_level_control_source = 0x7f11018a;
        public static int status_loading_preset_list = 0x7f11018b;
        public static int status_mix_changed = 0x7f11018c;
        public static int status_mod_preview = 0x7f11018d;
        public static int status_no_available_instrument_channels = 0x7f11018e;
        public static int status_no_clips_selected = 0x7f11018f;
        public static int status_note_added = 0x7f110190;
        public static int status_note_length_changed = 0x7f110191;
        public static int status_notes_copied = 0x7f110192;
        public static int status_notes_cut = 0x7f110193;
        public static int status_notes_deleted = 0x7f110194;
        public static int status_notes_dragging = 0x7f110195;
        public static int status_notes_moved = 0x7f110196;
        public static int status_notes_pasted = 0x7f110197;
        public static int status_notes_resizing = 0x7f110198;
        public static int status_notes_selected = 0x7f110199;
        public static int status_notes_selected_all = 0x7f11019a;
        public static int status_opening_editor = 0x7f11019b;
        public static int status_patch_defaults_hint = 0x7f11019c;
        public static int status_patch_reset = 0x7f11019d;
        public static int status_patch_restored = 0x7f11019e;
        public static int status_pattern_deleted_from_track = 0x7f11019f;
        public static int status_pattern_hint = 0x7f1101a0;
        public static int status_pattern_opened = 0x7f1101a1;
        public static int status_pattern_placed = 0x7f1101a2;
        public static int status_pattern_selected = 0x7f1101a3;
        public static int status_picker_bank = 0x7f1101a4;
        public static int status_picker_preset = 0x7f1101a5;
        public static int status_playback_paused = 0x7f1101a6;
        public static int status_playback_started = 0x7f1101a7;
        public static int status_playback_stopped = 0x7f1101a8;
        public static int status_playhead_bar = 0x7f1101a9;
        public static int status_playhead_step = 0x7f1101aa;
        public static int status_points_copied = 0x7f1101ab;
        public static int status_points_cut = 0x7f1101ac;
        public static int status_points_deleted = 0x7f1101ad;
        public static int status_points_moved = 0x7f1101ae;
        public static int status_points_none_selected = 0x7f1101af;
        public static int status_points_pasted = 0x7f1101b0;
        public static int status_points_selected = 0x7f1101b1;
        public static int status_points_selected_single = 0x7f1101b2;
        public static int status_project_copied = 0x7f1101b3;
        public static int status_project_copy_failed = 0x7f1101b4;
        public static int status_project_created = 0x7f1101b5;
        public static int status_project_export_failed = 0x7f1101b6;
        public static int status_project_exported = 0x7f1101b7;
        public static int status_project_imported = 0x7f1101b8;
        public static int status_project_load_failed = 0x7f1101b9;
        public static int status_project_loaded = 0x7f1101ba;
        public static int status_project_rename_failed = 0x7f1101bb;
        public static int status_project_renamed = 0x7f1101bc;
        public static int status_renamed = 0x7f1101bd;
        public static int status_renamed_pattern = 0x7f1101be;
        public static int status_select_pattern_first = 0x7f1101bf;
        public static int status_select_saved_project_first = 0x7f1101c0;
        public static int status_selected_clips = 0x7f1101c1;
        public static int status_selected_name = 0x7f1101c2;
        public static int status_selected_pattern = 0x7f1101c3;
        public static int status_selection_exited = 0x7f1101c4;
        public static int status_soundfont_added = 0x7f1101c5;
        public static int status_soundfont_cached_presets = 0x7f1101c6;
        public static int status_soundfont_count = 0x7f1101c7;
        public static int status_soundfont_fallback = 0x7f1101c8;
        public static int status_soundfont_preset_count = 0x7f1101c9;
        public static int status_stem_export_started = 0x7f1101ca;
        public static int status_track_copied = 0x7f1101cb;
        public static int status_track_deleted = 0x7f1101cc;
        public static int status_track_deleted_name = 0x7f1101cd;
        public static int status_track_pattern_target = 0x7f1101ce;
        public static int status_track_renamed = 0x7f1101cf;
        public static int status_unknown_pattern = 0x7f1101d0;
        public static int status_velocity_edit = 0x7f1101d1;
        public static int status_velocity_free_edit = 0x7f1101d2;
        public static int yes = 0x7f1101d3;
    }

    public static final class style {

        private style() {
        }

        public static int Base_Theme_SMESequencer = 0x7f120078;
        public static int Theme_SMESequencer = 0x7f120272;
        public static int Theme_SMESequencer_SplashOverlay = 0x7f120273;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
