package components

/** The POS terminal DNS component that PosTerminalDnsPackage registers. */
class PosTerminalDnsComponent
