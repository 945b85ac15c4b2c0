/*
 * Stand-in for JCustomOpc.dll, JEasyOpc's Windows COM core. It is empty: MyOpcDaClient only loads
 * it with System.load, and the Java stand-in in this folder does the work. The build compiles it
 * to lib/jeasyopc-2.3.4/JCustomOpc.dll (a shared library for this machine, under the name the
 * code loads).
 */
