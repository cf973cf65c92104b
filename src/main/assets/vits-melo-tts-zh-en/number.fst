placeholder number.fst
