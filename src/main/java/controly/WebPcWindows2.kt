package controly
